package de.telsalix.jaytrxpoc.audio

/**
 * Automatische Pegelregelung je Block (ratenunabhaengig: 320 Samples @16 kHz oder 160 @8 kHz).
 * Schnell absenken, wenn Verstaerkung × Spitze ueber dem Ziel liegt, langsam anheben (begrenzt).
 * Stille/Rauschen hebt nicht an (kein Pumpen). Die Verstaerkung wird ueber den Block gerampt.
 */
class Agc {
    /** Aus: process() laesst den Block unveraendert. */
    @JvmField @Volatile var enabled = false
    fun setEnabled(on: Boolean) { enabled = on }

    private val TARGET = 16000f      // Zielspitze
    private val GATE = 600f          // darunter Stille/Rauschen: Verstaerkung bleibt
    private val MAX_GAIN = 8f        // +18 dB
    private val MIN_GAIN = 0.125f    // −18 dB
    private val RISE = 1.03f         // je Block, ~+0,25 dB
    private var gain = 1f

    /** Neuer Sprecher: neutral beginnen. */
    @Synchronized fun onTalkerStart() { gain = 1f }

    @Synchronized fun process(pcm: ShortArray) {
        if (!enabled || pcm.isEmpty()) return
        var peak = 0
        for (s in pcm) { val a = if (s < 0) -s.toInt() else s.toInt(); if (a > peak) peak = a }
        val from = gain
        var to = from
        if (peak >= GATE) {
            to = if (from * peak > TARGET) TARGET / peak          // schnell runter
                 else minOf(from * RISE, TARGET / peak)            // langsam hoch
            to = to.coerceIn(MIN_GAIN, MAX_GAIN)
        }
        val n = pcm.size
        for (i in 0 until n) {
            val g = from + (to - from) * (i + 1) / n
            pcm[i] = (pcm[i] * g).toInt().coerceIn(-32768, 32767).toShort()
        }
        gain = to
    }
}
