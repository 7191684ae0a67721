package de.telsalix.jaytrxpoc.sstv

/**
 * RX-Fassade über die native Bibliothek (JNI): Handle + Feed/End-Aufrufe,
 * Ereignisse kommen über [onNative] an den [Listener].
 */
class SstvDecoder(private val listener: Listener) {
    interface Listener {
        /** Bildbeginn im Modus [mode] erkannt. */
        fun onStart(mode: SstvMode)
        /** Zeilenbereich dekodiert. */
        fun onRows(y: Int, rows: Int, width: Int, rgb: ByteArray)
        /** Bild fertig; [full] wenn der native Status 0 war. */
        fun onDone(mode: SstvMode, rgb: ByteArray, rows: Int, full: Boolean)
        /** Bild verworfen. */
        fun onDrop()
    }

    /**
     * 0 marks a failed create or a released decoder, and every call then does nothing.
     */
    private var handle: Long = nCreate()

    fun feed(pcm: ShortArray) { if (handle != 0L) nFeed(handle, pcm, pcm.size) }
    fun end() { if (handle != 0L) nEnd(handle) }
    fun release() { if (handle != 0L) { nDestroy(handle); handle = 0 } }

    /** Ereignis-Callback aus dem nativen Code. */
    @Suppress("unused") // per JNI aufgerufen
    private fun onNative(ev: Int, modeIdx: Int, y: Int, rows: Int, w: Int, h: Int, rgb: ByteArray?, status: Int) {
        // An unknown mode index discards the whole event, a drop included.
        val mode = SstvModes.all.getOrNull(modeIdx) ?: return
        when (ev) {
            1 -> listener.onStart(mode)
            // Row and done events without pixel data are ignored.
            2 -> if (rgb != null) listener.onRows(y, rows, w, rgb)
            3 -> if (rgb != null) listener.onDone(mode, rgb, rows, status == 0)
            4 -> listener.onDrop()
        }
    }

    private external fun nCreate(): Long
    private external fun nDestroy(h: Long)
    private external fun nFeed(h: Long, pcm: ShortArray, n: Int)
    private external fun nEnd(h: Long)

    companion object {
        // Loaded before the first nCreate call in the constructor.
        init { System.loadLibrary("jaytrxopus") }
    }
}
