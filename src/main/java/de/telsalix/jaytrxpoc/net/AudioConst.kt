package de.telsalix.jaytrxpoc.net

object AudioConst {
    const val SAMPLE_RATE = 16000 // Hz
    const val FRAME_SIZE = 320 // samples (20 ms)
    /**
     * Two bytes per sample.
     */
    const val FRAME_BYTES = FRAME_SIZE * 2 // 640
    const val JITTER_MIN = 2 // frames
    /**
     * 2 to 15 frames is 40 to 300 ms.
     */
    const val JITTER_MAX = 15 // frames
}
