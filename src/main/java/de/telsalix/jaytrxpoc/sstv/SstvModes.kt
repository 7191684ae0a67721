/*
 * Loads the native codec when the object is first touched, then, on first use of the list, builds
 * one mode per native index from its name, size and duration.
 */
package de.telsalix.jaytrxpoc.sstv

/** The native SSTV codec mode set (libjaytrxopus). */
object SstvModes {
    init { System.loadLibrary("jaytrxopus") }

    val all: List<SstvMode> by lazy {
        val n = nCount()
        (0 until n).map { i ->
            SstvMode(i, nName(i), nWidth(i), nHeight(i), nSeconds(i))
        }
    }

    /**
     * The match is exact and case-sensitive, and the result is null when no mode has that name.
     */
    fun named(n: String): SstvMode? = all.firstOrNull { it.name == n }

    private external fun nCount(): Int
    private external fun nName(m: Int): String
    private external fun nWidth(m: Int): Int
    private external fun nHeight(m: Int): Int
    private external fun nSeconds(m: Int): Double
}
