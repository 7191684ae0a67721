package de.telsalix.jaytrxpoc.dmr

import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.audio.Agc
import de.telsalix.jaytrxpoc.audio.RxArbiter
import de.telsalix.jaytrxpoc.vocoder.AmbeRate
import de.telsalix.jaytrxpoc.vocoder.PipelineVocoder
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * Empfangskette DMR → AMBE-Dekodierung → Ausgabe. Dekodierung über den Pipeline-
 * Vocoder. Jeder Funkruf startet einen neuen Decode-Lauf (frischer State), der
 * Rückruf legt die PCM in eine Warteschlange, die ein eigener Wiedergabe-Thread abspielt.
 */
class DmrVoiceRx(private val vocoder: PipelineVocoder) {

    @Volatile var mutedByUser = false
    @Volatile var mutedByMode = false
    @Volatile var mutedByTx = false     // wir selbst senden
    val muted get() = mutedByMode || mutedByTx || mutedByUser

    /** Ausgangsverstärkung (0.0–4.0) für DMR */
    @Volatile private var outGain = 1.0f

    /** Empfangs-Pegel in % (nach AGC, vor Ausgangsverstärkung) */
    var onLevel: (Int) -> Unit = {}

    private val queue = LinkedBlockingQueue<ShortArray>()
    @Volatile private var playing = false

    @Volatile private var armed = false
    @Volatile private var dropped = 0

    /** Zusätzliche Verstärkung, als Faktor oder in dB */
    @Volatile var gainFactor = 1.0f
    /**
     * Example: 6 dB gives about 2.0, −6 dB about 0.5, and 0 dB gives 1.
     */
    fun setGainDb(db: Int) { gainFactor = Math.pow(10.0, db / 20.0).toFloat() }

    fun setVolume(v: Float) { outGain = v.coerceIn(0f, 4f) }

    fun start() {
        if (playing) return
        playing = true
        thread(isDaemon = true, name = "dmr-rx-play") { playLoop() }
    }

    fun stop() {
        playing = false
        // The empty block wakes playLoop, which is blocked in take(), so it can see that playing
        // is false and exit. The loop skips empty blocks, so this one is never played.
        queue.offer(shortArrayOf())
        RxArbiter.release(RxArbiter.Mode.DMR)
    }

    /** Vom RxArbiter erteilte Wiedergabe-Erlaubnis für den laufenden Ruf */
    @Volatile private var playAllowed = true
    val allowed get() = playAllowed

    fun beginCall(priority: Boolean = false) {
        armed = true
        queue.clear()
        dropped = 0
        lagReset = true
        playAllowed = RxArbiter.claim(RxArbiter.Mode.DMR, priority)
        vocoder.rate = AmbeRate.AMBE2450_FEC
        vocoder.onDecoded = { pcm ->
            gotPcm++
            enqueue(pcm)   // abgespielt wird im Wiedergabe-Thread
        }
        vocoder.beginSession()
        agc.onTalkerStart()
        fedFrames = 0
        gotPcm = 0
    }

    private var fedFrames = 0
    private var gotPcm = 0

    /** Automatische Pegelregelung, wird je Sprecher neu gestartet. */
    val agc = Agc()

    /** Funkruf vorbei — fertige/angefangene restliche PCM bleibt wiedergabebereit */
    fun endCall(): String {
        // The queue is not cleared here. What remains still plays until beginCall clears it.
        armed = false
        val dropInfo = if (dropped > 0) ", $dropped verworfen" else ""
        val s = "$fedFrames AMBE-Frames → $gotPcm PCM (Puffer ${queue.size}$dropInfo)"
        RxArbiter.release(RxArbiter.Mode.DMR)
        onLevel(0)
        return s
    }

    /** Warteschlange begrenzen — bei Überlauf die ältesten Blöcke verwerfen und zählen */
    private val MAX_QUEUE = 25
    private fun enqueue(pcm: ShortArray) {
        // The oldest blocks are dropped first, so output stays close to the live signal. Each
        // discarded block adds one to dropped.
        while (queue.size >= MAX_QUEUE) { queue.poll(); dropped++ }
        queue.offer(pcm)
    }

    /** 27 Byte (3 AMBE-Frames) → Ruf beginnen falls nötig + dekodieren */
    fun onAudio(p: ByteArray) {
        // Muted input is dropped before it can start a call. Only the first 27 bytes of a longer
        // packet are used.
        if (muted || p.size < 27) return
        // Audio that arrives after endCall starts the next call on its own, without priority.
        if (!armed) beginCall()
        for (i in 0 until 3) vocoder.decodeAsync(p.copyOfRange(i * 9, i * 9 + 9))
        fedFrames += 3
    }

    // ── Ausgabe-Begrenzer: oberhalb des Knies weich (tanh) gegen die Decke gedrückt ─
    private val LIM_KNEE = 24000f   // ≈ −2,7 dBFS — darunter wird nur linear verstärkt
    private val LIM_CEIL = 31000f   // ≈ −0,5 dBFS — Decke
    private fun applyOutput(pcm: ShortArray) {
        val g = if (muted) 0f else outGain * gainFactor
        for (i in pcm.indices) {
            var v = pcm[i] * g
            val neg = v < 0f; if (neg) v = -v
            if (v > LIM_KNEE) {
                val x = (v - LIM_KNEE) / (LIM_CEIL - LIM_KNEE)
                // tanh stays below 1, so v stays below LIM_CEIL. Example: 30000 gives x ≈ 0.857
                // and tanh ≈ 0.695, so v ≈ 28866.
                v = LIM_KNEE + (LIM_CEIL - LIM_KNEE) * kotlin.math.tanh(x.toDouble()).toFloat()
            }
            pcm[i] = (if (neg) -v else v).toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    // Liegt die Wiedergabe mehr als LAG_THRESHOLD Samples hinter der Echtzeit,
    // werden Blöcke verworfen, bis sie wieder aufgeholt hat.
    private var lagReset = true
    private val LAG_THRESHOLD = 2400   // Samples, bei 8 kHz ≈ 300 ms
    private fun playLoop() {
        val track = try { DmrAudioIo.newPlayer() } catch (e: Exception) {
            DebugLog.log("DMR-Wiedergabe: ${e.message}"); return
        }
        try {
            track.play()
            var written = 0        // Samples gesamt geschrieben
            var startSent = 0      // written zum Zeitpunkt des aktuellen Pufferbeginns
            var startNs = 0L
            while (playing) {
                val pcm = queue.take()
                if (pcm.isEmpty()) continue
                // Blocks are still taken from the queue while playback is not allowed, so the
                // queue drains instead of filling up.
                if (!playAllowed) continue   // keine Freigabe — verwerfen, nicht zuspielen
                RxArbiter.touch(RxArbiter.Mode.DMR)
                val now = System.nanoTime()
                if (lagReset) { startSent = written; startNs = now; lagReset = false }
                // Lag is the samples written since the rebase minus the samples due at 8 kHz.
                // Example: 4000 written 200 ms after the rebase gives 4000 − 1600 = 2400, exactly
                // at the threshold. Elapsed time is cut to whole ms, so the lag moves in steps of
                // 8 samples.
                val lag = (written - startSent) - (now - startNs) / 1_000_000 * 8 // 8 kHz
                // When playback is behind real time (an underrun or a pause between blocks), the
                // base is reset, so the gap earns no credit for a later burst.
                if (lag < 0) { startSent = written; startNs = now }
                if (lag > LAG_THRESHOLD) {
                    dropped++
                    continue
                }
                agc.process(pcm)
                var peak = 0
                // Unary minus on a Short yields an Int, so −32768 gives 32768, which shows as 100
                // %.
                for (s in pcm) { val a = if (s < 0) -s else (s.toInt()); if (a > peak) peak = a }
                onLevel(peak * 100 / 32768)
                applyOutput(pcm)
                track.write(pcm, 0, pcm.size)
                written += pcm.size
            }
        } catch (e: InterruptedException) {
            // stop() — regulärer Abbau
        } catch (e: Exception) {
            DebugLog.log("DMR-RX-Audio: ${e.message}")
        } finally {
            try { track.stop() } catch (_: Exception) {}
            track.release()
        }
    }
}
