package de.telsalix.jaytrxpoc.dmr

import de.telsalix.jaytrxpoc.audio.Agc
import de.telsalix.jaytrxpoc.audio.ToneNotch

/**
 * TX-Pegelstufe für DMR: Anlagen-Ton messen und ausfiltern, Mikrofon-Verstärkung,
 * Noise-Gate, Höhenanhebung, AGC und weicher Limiter.
 */
class DmrTxLevel(
    micGainDb: Int,
    noiseGate: Int,
    agcOn: Boolean,
    trebleDb: Int = 0,
    /** Anlagen-Ton-Frequenzen zum Ausfiltern. */
    toneFreqs: FloatArray = floatArrayOf(),
) {
    /** Ton-Sperre: Zeitpunkt (System.currentTimeMillis), bis zu dem das Mikrofon stumm bleibt. */
    @Volatile
    var muteUntil: Long = 0

    /** Anlagen-Ton im TX-Pfad erkannt (Spitze über 800)? */
    val toneFound get() = toneSeen
    /** Lautester Einzel-Peak im Fenster (Diagnose) */
    val toneLoudest get() = toneMax.toInt()
    /** Diagnose-Verlauf des gemessenen Tons (ein Zeichen je Frame, max. 50) */
    val tonePlot = StringBuilder()

    /** frames, in denen der Testton stumm gewischt wurde */
    var notchedFrames = 0
        private set
    /** Anlagen-Ton-Messung am TX-Pfad */
    private var toneSeen = false
    private var lastToneMs = 0L
    private var toneMax = 0f
    /** Anlagen-Testton ausfiltern, während der Ton-Sperre und 600 ms danach */
    private val notch = if (toneFreqs.isEmpty()) null
                        else ToneNotch(8000, toneFreqs)

    /**
     * dB to linear factor: 6 dB gives about 2.0, and 0 dB gives exactly 1 so the gain pass is
     * skipped.
     */
    private val gain = Math.pow(10.0, micGainDb / 20.0).toFloat()
    /**
     * noiseGate 4 gives a peak threshold of 1000, and 0 turns the gate off.
     */
    private val gateThreshold = noiseGate * 250
    private val agc = Agc().apply { setEnabled(agcOn) }
    /** Höhenanhebung: Differenz zum Ein-Pol-Tiefpass verstärkt aufaddieren. */
    private val trebleGain = (Math.pow(10.0, trebleDb / 20.0) - 1.0).toFloat().coerceAtLeast(0f)
    /**
     * Filter state carries across frames.
     */
    private var lp = 0f
    private val lpC = 0.72f
    /** Pre-Limiter: unterhalb knee unverändert, darüber weicher Knick
     *  nach tanh bis ceil statt hartem Clipping. */
    private val knee = 14000f
    /**
     * Output approaches ceil but never reaches it: a=20000 gives 14000+12000*tanh(0.5), about
     * 19545.
     */
    private val ceil = 26000f

    fun process(pcm: ShortArray) {
        val now = System.currentTimeMillis()
        // Anlagen-Ton messen; über 800 gilt er als erkannt
        notch?.let { n ->
            if (lastToneMs == 0L) lastToneMs = now
            val peak = n.measure(pcm)
            if (peak > 800f) { toneSeen = true; lastToneMs = now }
            // Verlauf zum Anschauen (ein Zeichen je Frame, max. 50 Zeichen)
            if (tonePlot.length < 50) tonePlot.append(
                when { peak > 3000 -> '#'; peak > 1000 -> '+'; peak > 300 -> '-'; peak > 100 -> '.'; peak > 30 -> ':'; else -> '_' }
            )
            // Maximum since construction, never reset.
            if (peak > toneMax) toneMax = peak
        }
        // Ton-Sperre: mit Notch den Ton ausfiltern, sonst Mikrofon stumm
        if (notch != null) {
            // With a notch the mic is never muted, only filtered until 600 ms after muteUntil.
            if (now < muteUntil + 600) { notch.process(pcm); notchedFrames++ }
        } else if (now < muteUntil) {
            // A muted frame returns before the gate, AGC and treble filter, so their state is left
            // unchanged.
            pcm.fill(0); return
        }
        // Noise-Gate auf die verstärkte Spitze
        var peak = 0
        for (s in pcm) {
            // The gate checks the peak as it would be after gain, before the gain is applied. It
            // is not clamped, so it can exceed 32767.
            val a = kotlin.math.abs((s * gain).toInt())
            if (a > peak) peak = a
        }
        if (gateThreshold > 0 && peak < gateThreshold) {
            pcm.fill(0); return
        }
        if (gain != 1f) for (i in pcm.indices) pcm[i] = (pcm[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
        // Höhen vor der AGC anheben — per Ein-Pol-Tiefpass auf den Rest
        if (trebleGain > 0f) for (i in pcm.indices) {
            val x = pcm[i].toFloat()
            lp += lpC * (x - lp)
            pcm[i] = (x + trebleGain * (x - lp)).toInt().coerceIn(-32768, 32767).toShort()
        }
        // AGC runs before the limiter, so AGC overshoot is still softened.
        agc.process(pcm)   // AGC vor dem Limiter
        // Pre-Limiter: unter dem Knie nichts anfassen, darüber sanft kappen
        for (i in pcm.indices) {
            val s = pcm[i].toFloat()
            val a = kotlin.math.abs(s)
            if (a > knee) {
                val shaped = knee + (ceil - knee) * kotlin.math.tanh(((a - knee) / (ceil - knee)).toDouble()).toFloat()
                pcm[i] = (if (s < 0f) -shaped else shaped).toInt().toShort()
            }
        }
    }
}
