/*
 * Wraps a native encoder handle that turns a row-wise RGB24 image into PCM audio. `create` checks
 * the buffer size and returns null if the native side gives no handle. `read` fills a caller's
 * buffer and returns the native count, while `total` and `position` report progress. `release`
 * frees the handle, so it must be the last call.
 */
package de.telsalix.jaytrxpoc.sstv

/**
 * Inkrementeller SSTV-Encoder: erzeugt PCM aus einem RGB24-Bild,
 * optional mit CW-Kennung.
 */
class SstvEncoder private constructor(private val handle: Long) {
    fun read(out: ShortArray): Int = nRead(handle, out, out.size)
    val total: Long get() = nTotal(handle)
    val position: Long get() = nPos(handle)
    fun setCw(text: String, wpm: Int = 20, hz: Int = 800): Boolean =
        nSetCw(handle, text, wpm, hz)
    fun release() { nDestroy(handle) }

    companion object {
        /** [rgb] zeilenweises RGB24 in exakter [mode]-Auflösung, sonst null. */
        fun create(mode: SstvMode, rgb: ByteArray): SstvEncoder? {
            // A 320×256 mode, for example, needs exactly 245,760 bytes.
            if (rgb.size != mode.width * mode.height * 3) return null
            val h = nCreate(mode.index, rgb)
            return if (h != 0L) SstvEncoder(h) else null
        }
        /**
         * The native library is loaded when the companion initializes, before any external
         * function runs.
         */
        init { System.loadLibrary("jaytrxopus") }
        @JvmStatic private external fun nCreate(mode: Int, rgb: ByteArray): Long
        @JvmStatic private external fun nRead(h: Long, out: ShortArray, n: Int): Int
        @JvmStatic private external fun nTotal(h: Long): Long
        @JvmStatic private external fun nPos(h: Long): Long
        @JvmStatic private external fun nSetCw(h: Long, text: String, wpm: Int, hz: Int): Boolean
        @JvmStatic private external fun nDestroy(h: Long)
    }
}
