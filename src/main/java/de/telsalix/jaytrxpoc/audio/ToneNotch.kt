/*
 * Removes a set of tones from 16-bit PCM with one notch filter per frequency, run in series, and
 * measures how strong those tones are. The constructor derives each notch's coefficients from the
 * sample rate. process keeps per-notch history in x1, x2, y1 and y2 across calls, so consecutive
 * buffers filter without a seam, and reset clears it. measure ignores that state.
 */
package de.telsalix.jaytrxpoc.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Biquad-Kerbfilter mit Q 3.0 je Frequenz, dazu Goertzel-Messung auf denselben Frequenzen. */
class ToneNotch(rate: Int, private val freqs: FloatArray) {
    private val q = 3.0f
    private val n = freqs.size
    private val a1 = FloatArray(n); private val a2 = FloatArray(n)
    private val b0 = FloatArray(n); private val b1 = FloatArray(n); private val b2 = FloatArray(n)
    private val x1 = FloatArray(n); private val x2 = FloatArray(n); private val y1 = FloatArray(n); private val y2 = FloatArray(n)
    // Goertzel
    private val cosw = FloatArray(n); private val sinw = FloatArray(n)
    init {
        for (i in 0 until n) {
            val omega = 2.0 * PI * freqs[i] / rate
            // Sets the notch width. For 1000 Hz at a rate of 8000, omega is π/4, so alpha is 0.707
            // / 6 ≈ 0.118.
            val alpha = sin(omega) / (2.0 * q)
            val a0 = 1.0 + alpha
            // Equal b0 and b2, with b1 matching a1, place the zeros exactly at omega, giving zero
            // gain at that frequency.
            b0[i] = (1.0 / a0).toFloat(); b1[i] = (-2.0 * cos(omega) / a0).toFloat(); b2[i] = (1.0 / a0).toFloat()
            a1[i] = (-2.0 * cos(omega) / a0).toFloat(); a2[i] = ((1.0 - alpha) / a0).toFloat()
            cosw[i] = cos(omega).toFloat(); sinw[i] = sin(omega).toFloat()
        }
    }
    fun reset() { x1.fill(0f); x2.fill(0f); y1.fill(0f); y2.fill(0f) }
    /** Filtert jedes Sample in place durch alle Kerben nacheinander. */
    fun process(pcm: ShortArray) {
        if (n == 0 || pcm.isEmpty()) return
        for (k in pcm.indices) {
            var s = pcm[k].toFloat()
            for (i in 0 until n) {
                val y = b0[i] * s + b1[i] * x1[i] + b2[i] * x2[i] - a1[i] * y1[i] - a2[i] * y2[i]
                x2[i] = x1[i]; x1[i] = s; y2[i] = y1[i]; y1[i] = y; s = y
            }
            // The float result is truncated, then clamped to the 16-bit range.
            pcm[k] = s.toInt().coerceIn(-32768, 32767).toShort()
        }
    }
    /** Größte Goertzel-Amplitude über alle Kerben. */
    fun measure(pcm: ShortArray): Float {
        var peak = 0f
        for (i in 0 until n) {
            val a = goertzelAmp(pcm, cosw[i], sinw[i])
            if (a > peak) peak = a
        }
        return peak
    }
    private fun goertzelAmp(pcm: ShortArray, c: Float, s: Float): Float {
        var re = 0f; var im = 0f; var cosF = 1f; var sinF = 0f
        for (v in pcm) { re += v * cosF; im -= v * sinF
            // Rotates the reference phasor by omega using the angle-addition formulas, so no sin
            // or cos call is made per sample.
            val ncos = cosF * c - sinF * s; val nsin = sinF * c + cosF * s; cosF = ncos; sinF = nsin }
        // Scaling by 2/N makes a sine of amplitude A, exactly at the frequency, measure about A.
        return 2f * sqrt(re * re + im * im) / pcm.size
    }
}
