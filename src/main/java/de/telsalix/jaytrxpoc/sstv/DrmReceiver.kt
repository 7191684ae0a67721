/*
 * Wraps a native receiver that is reached through a handle created along with the object. PCM goes
 * in through feed; the receiver state is read back by parsing the '|'-separated string from
 * nStatus into a DrmStatus, and finished files come from file. After destroy the handle is 0, so
 * every call returns an empty result.
 */
package de.telsalix.jaytrxpoc.sstv

/** Empfänger: liefert den Zustand per [status] und decodierte Dateien per [file]. */
class DrmReceiver {
    /**
     * 0 means there is no native receiver, and each method checks for it before calling native
     * code.
     */
    private var nativeHandle: Long = nCreate()

    /** Speist PCM in den Empfänger. */
    fun feed(pcm: ShortArray): Int =
        if (nativeHandle != 0L) nFeed(nativeHandle, pcm, pcm.size) else 0

    fun reset() {
        if (nativeHandle != 0L) nReset(nativeHandle)
    }

    fun status(): DrmStatus {
        if (nativeHandle == 0L) return DrmStatus()
        // `nStatus` liefert mindestens 11 durch '|' getrennte Felder.
        val s = nStatus(nativeHandle)
        // Example: "2|B|16|3|10|1|12.5|40|2|CALL|a|b.jpg" splits into 12 parts, and fileName
        // becomes "a|b.jpg".
        val p = s.split('|')
        if (p.size < 11) return DrmStatus()
        val state = p[0].toIntOrNull() ?: 0
        // "-" stands for no mode and becomes an empty string.
        val mode = p[1].let { if (it == "-") "" else it }
        val qam = p[2].toIntOrNull() ?: 0
        val segRx = p[3].toIntOrNull() ?: 0
        val segTotal = p[4].toIntOrNull() ?: 0
        return DrmStatus(
            state = state, mode = mode, qam = qam,
            segRx = segRx,
            segTotal = segTotal,
            rs = p[5].toIntOrNull() ?: 0,
            snr = p[6].toFloatOrNull() ?: 0f,
            framesOk = p[7].toIntOrNull() ?: 0,
            framesBad = p[8].toIntOrNull() ?: 0,
            call = p[9],
            // Der Dateiname ist der Rest (darf '|' enthalten) – Felder 10+ zusammenfügen.
            fileName = p.subList(10, p.size).joinToString("|"),
        )
    }

    /** Holt eine fertig decodierte Datei samt Namen ab; null, wenn keine vorliegt. */
    fun file(): Pair<String, ByteArray>? {
        if (nativeHandle == 0L) return null
        val bytes = nFile(nativeHandle) ?: return null
        // Bytes without a name still get returned, under the name "bild".
        val name = nFileName(nativeHandle) ?: "bild"
        return name to bytes
    }

    fun destroy() {
        // Zeroing the handle makes a second destroy and any later call a no-op.
        if (nativeHandle != 0L) { nDestroy(nativeHandle); nativeHandle = 0L }
    }

    companion object {
        const val EV_STATUS = 1
        const val EV_FILE = 2

        init { System.loadLibrary("jaytrxopus") }

        @JvmStatic private external fun nCreate(): Long
        @JvmStatic private external fun nDestroy(h: Long)
        @JvmStatic private external fun nFeed(h: Long, pcm: ShortArray, n: Int): Int
        @JvmStatic private external fun nReset(h: Long)
        @JvmStatic private external fun nStatus(h: Long): String
        @JvmStatic private external fun nFile(h: Long): ByteArray?
        @JvmStatic private external fun nFileName(h: Long): String?
    }
}
