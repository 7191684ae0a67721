/*
 * Synthesizes ring patterns, ringback, busy tone and Morse code as 16-bit mono PCM at 16 kHz, and
 * plays each through a single static AudioTrack. Every play method fills a Synth with samples and
 * hands it to start. start stops the running track, picks the audio usage from RxPipeline's
 * loudspeaker and SCO flags, writes the whole buffer and plays it. Looping sounds run until stop.
 * One-shot sounds are stopped by a daemon thread after their length plus 250 ms, unless a newer
 * track has replaced them in the shared track field.
 */
package de.telsalix.jaytrxpoc.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import de.telsalix.jaytrxpoc.DebugLog
import kotlin.concurrent.thread
import kotlin.math.exp
import kotlin.math.sin

/**
 * RingPlayer
 * ----------
 * Erzeugt selbst synthetisierte Klingeltöne, Freiton und Besetztton (16-bit PCM, 16 kHz, mono)
 * und spielt sie über einen statischen AudioTrack ab.
 */
object RingPlayer {
    private const val SR = 16000
    private const val MAX_AMP = 9000.0

    @Volatile private var track: AudioTrack? = null

    class Synth {
        val out = ArrayList<Short>(SR * 3)
        fun tone(freqs: DoubleArray, ms: Int, decay: Double = 0.0, amp: Double = 1.0) {
            // Ein-/Ausblendrampe (max. 128 Samples) gegen Knackser an den Tonrändern
            val n = ms * SR / 1000; val fade = (128).coerceAtMost(n / 2).coerceAtLeast(1)
            for (i in 0 until n) {
                val t = i.toDouble() / SR; var s = 0.0
                for (f in freqs) s += sin(2.0 * Math.PI * f * t)
                // Dividing by the number of frequencies keeps the mixed sine within ±1, so with
                // amp ≤ 1 the sample never exceeds ±MAX_AMP and fits in a Short. Decay is per
                // second: 3.2 at t=0.55 s scales by about 0.17.
                s /= freqs.size; if (decay > 0) s *= exp(-decay * t)
                val env = when {
                    i < fade -> i.toDouble() / fade
                    // The envelope falls linearly to 1/fade at the last sample, mirroring the rise
                    // at the start.
                    i > n - fade -> (n - i).toDouble() / fade
                    else -> 1.0
                }
                out.add((MAX_AMP * (s * env * amp)).toInt().toShort())
            }
        }
        /**
         * Zero samples for the given duration; 200 ms adds 3200 zeros.
         */
        fun silence(ms: Int) { repeat(ms * SR / 1000) { out.add(0) } }
    }

    /**
     * A gapMs of zero or less marks the pattern as off; play and isOff test only that value.
     */
    class Pattern(val label: String, val gapMs: Int, val build: (Synth) -> Unit)

    // Reihenfolge = Index für labelOf/isOff/play; ungültiger Index fällt auf Muster 0 zurück.
    val patterns = listOf(
        Pattern("Ring Ring", 2000) { g -> repeat(2) { g.tone(doubleArrayOf(400.0, 450.0), 400); g.silence(200) } },
        Pattern("Klingeln", 3000) { g -> g.tone(doubleArrayOf(440.0, 480.0), 1500) },
        Pattern("Ding Dong", 1600) { g -> g.tone(doubleArrayOf(659.3), 550, 3.2); g.tone(doubleArrayOf(523.3), 950, 2.4) },
        Pattern("Glocke", 1800) { g -> g.tone(doubleArrayOf(880.0, 1320.0, 2640.0), 1200, 4.0) },
        Pattern("Trillern", 1200) { g -> repeat(7) { i -> g.tone(doubleArrayOf(if (i % 2 == 0) 900.0 else 1150.0), 70) } },
        Pattern("Zirpen", 1500) { g -> repeat(3) { g.tone(doubleArrayOf(1800.0), 90, 12.0); g.silence(90) } },
        Pattern("Signal", 1400) { g -> g.tone(doubleArrayOf(330.0), 250); g.silence(120); g.tone(doubleArrayOf(330.0), 250) },
        Pattern("Aus", 0) {},
    )

    /**
     * An out-of-range index yields the first pattern's label, matching play's fallback.
     */
    fun labelOf(idx: Int) = patterns.getOrElse(idx) { patterns[0] }.label
    fun isOff(idx: Int) = patterns.getOrElse(idx) { patterns[0] }.gapMs <= 0

    /** Spielt Muster idx [repeats]-mal ab, jeweils getrennt durch die Pause gapMs. */
    fun play(idx: Int, repeats: Int = 3) {
        val p = patterns.getOrElse(idx) { patterns[0] }
        if (p.gapMs <= 0) { stop(); return }
        // At least one pass is built. The gap goes only between passes, so repeats=3 gives
        // pattern, gap, pattern, gap, pattern.
        val g = Synth(); repeat(repeats.coerceAtLeast(1)) { i -> p.build(g); if (i < repeats - 1) g.silence(p.gapMs) }
        start(g, loop = false)
    }

    /** Freiton (425 Hz) in Schleife: 1 s Ton + 4 s Stille, läuft bis [stop]. */
    fun playRingback() {
        val g = Synth(); g.tone(doubleArrayOf(425.0), 1000, amp = 0.7)
        g.silence(4000)
        start(g, loop = true)
    }

    /** Besetztton (425 Hz): 4 Zyklen je 480 ms an / 480 ms aus. */
    fun playBusy() {
        val g = Synth(); repeat(4) { g.tone(doubleArrayOf(425.0), 480, amp = 0.7); g.silence(480) }
        start(g, loop = false)
    }

    /** [text] in Morsezeichen ([wpm] Wörter/min, Ton [hz]): der Talker-Stop-Ton „CW“. */
    fun playCw(text: String, wpm: Int, hz: Int) {
        // Dit length in ms follows the common PARIS timing; 20 wpm gives 60 ms.
        val dit = 1200 / wpm
        val g = Synth()
        for (c in text.uppercase()) {
            // The previous letter already ended with 1+2 dits of silence, so these 4 make a 7-dit
            // word gap.
            if (c == ' ') { g.silence(dit * 4); continue }
            // Characters missing from MORSE are skipped completely, including their letter gap.
            for (e in MORSE[c] ?: continue) { g.tone(doubleArrayOf(hz.toDouble()), if (e == '.') dit else dit * 3, amp = 0.7); g.silence(dit) }
            g.silence(dit * 2)
        }
        start(g, loop = false)
    }
    /**
     * Each entry's first character is the key and the rest is its dot/dash code.
     */
    private val MORSE = ("A.- B-... C-.-. D-.. E. F..-. G--. H.... I.. J.--- K-.- L.-.. M-- N-. O--- P.--. Q--.- R.-. S... " +
        "T- U..- V...- W.-- X-..- Y-.-- Z--.. 0----- 1.---- 2..--- 3...-- 4....- 5..... 6-.... 7--... 8---.. 9----. /-..-. ?..--..")
        .split(' ').associate { it[0] to it.substring(1) }

    private fun start(g: Synth, loop: Boolean) {
        stop()
        // An empty buffer still stops the previous sound, but plays nothing.
        if (g.out.isEmpty()) return
        val pcm = ShortArray(g.out.size) { g.out[it] }
        // Lautsprecher ohne SCO-Verbindung → Media, sonst Sprachkommunikation.
        val usage = if (RxPipeline.loudspeaker && !RxPipeline.scoActive)
            AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION
        val t = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(SR).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
        } catch (e: Exception) { DebugLog.log("Klingelton: AudioTrack fehlgeschlagen (${e.message})"); return }
        // Publishing under the object lock lets the timer thread compare against the current
        // track.
        synchronized(RingPlayer) { track = t }
        try {
            // gesamten Puffer einmal schreiben; im Loop-Modus wird er endlos wiederholt
            t.write(pcm, 0, pcm.size)
            // The end point counts frames, which equal samples for mono. A count of -1 loops
            // forever.
            if (loop) t.setLoopPoints(0, pcm.size, -1)
            t.play()
        } catch (e: Exception) { DebugLog.log("Klingelton: Wiedergabe fehlgeschlagen (${e.message})"); stop(); return }
        if (loop) return        // bleibt bis [stop]
        // Busy tone example: 4×960 ms = 61440 samples, so 3840 + 250 = 4090 ms.
        val durMs = pcm.size * 1000L / SR + 250
        thread(name = "ring", isDaemon = true) {
            try { Thread.sleep(durMs) } catch (_: InterruptedException) {}
            // The identity check keeps an old timer from stopping a newer sound.
            synchronized(RingPlayer) { if (track === t) stop() }
        }
    }

    fun stop() {
        // The field is cleared before release, so a repeated stop returns early.
        val t = track ?: return; track = null
        try { t.pause(); t.flush(); t.release() } catch (_: Exception) {}
    }
}
