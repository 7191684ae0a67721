package de.telsalix.jaytrxpoc.audio

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.sstv.SstvSession
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.tanh

class RxPipeline {
    private val TAG = "RX"
    private val SAMPLE_RATE = 16000
    private val FRAME_SIZE = 320
    private val FRAME_BYTES = FRAME_SIZE * 2

    // Jitter buffer: absorbs network jitter, then plays frames in order
    private val queue = LinkedBlockingQueue<Packet>(50)
    private var lastSeq = -1
    private val MAX_CONCEAL = 6
    private val JITTER_MIN = 3        // ~60ms — klein halten, der Puffer IST die Latenz
    private val JITTER_MAX = 20       // ~400ms hard ceiling
    @Volatile var baseJitterFrames = 3
    @Volatile var jitterFrames = 3
    private var priming = true // initial prefill

    private var lastBacklogLog = 0L
    private var lastLossLog = 0L
    private var lastJitterLog = 0L
    private val codec = OpusCodec()
    @Volatile private var running = false

    // Verstärkung als Faktor (setGainDb)
    @Volatile var gainFactor = 1f
    // Volume 0..4 (setVolume) — in applyOutput() verrechnet
    @Volatile private var outGain = 1f
    var onLevel: (Int) -> Unit = {}

    /** Automatische Gegenregelung (AGC). `process()` wird im RX-Thread
     *  dieser Pipeline (emit) aufgerufen. */
    val agc = Agc()

    @Volatile private var needRestart = false
    @Volatile private var decoderReady = false
    fun requestRestart() { needRestart = true }
    @Volatile var userMuted = false   // vom User stumm geschaltet
    @Volatile var fmMuted = false
        set(v) { field = v; if (v) queue.clear() }  // DMR-only mode: no Opus RX
    @Volatile var callMuted = false // nur Lautsprecher-Ausgabe stumm — onRawPcm bleibt
    @Volatile var transmitting = false
        set(v) { field = v; if (v) queue.clear() }

    /** Optional tap receiving the decoded Opus PCM-16 @16 kHz BEFORE AGC,
     *  limiter and volume. Invoked on the RX thread with a fresh copy of
     *  the frame. */
    @Volatile var onRawPcm: ((ShortArray) -> Unit)? = null
    private fun rawOut(pcm: ShortArray) { onRawPcm?.invoke(pcm.copyOf()) }

    /** Sidetone: this device's own TX audio, played locally through the
     *  same jitter buffer and output mix as the network RX, ~−12 dB. */
    fun pushSideTone(pcm: ShortArray) {
        if (!running) return
        // Scales the caller's array in place; dividing by 4 is about −12 dB.
        for (i in pcm.indices) pcm[i] = (pcm[i] / 4).toShort()
        // The counter is shared with pushPcm8k. It only has to be unique, since PCM packets bypass
        // sequence handling.
        pcmSeq = (pcmSeq + 1) and 0xffff
        val p = Packet(null, pcmSeq, pcm)
        if (!queue.offer(p)) { queue.poll(); queue.offer(p) }
    }
    private var pcmSeq = 0
    // DMR input arrives at 8 kHz mono and is up-sampled ×2 to this fixed
    // output rate for the phone track.
    companion object {
        @Volatile var loudspeaker = false
        // Bluetooth SCO aktiv → openTrack() nimmt USAGE_VOICE_COMMUNICATION.
        @Volatile var scoActive = false
        // Bevorzugtes Ausgabegeraet; openTrack() setzt es, falls vorhanden.
        @Volatile var preferredOut: AudioDeviceInfo? = null
        /** Fixed test tone, on demand, on its own MUSIC-usage track. */
        fun playTestTone() {
            thread(name = "rx-tone", isDaemon = true) {
                val dur = 1.6
                val n = (16000 * dur).toInt()
                val pcm = ShortArray(n * 2)
                val freq = 1000f
                val fadeN = (16000 * 0.15).toInt()  // 150 ms Ein-/Ausblenden → kein Klick
                for (i in 0 until n) {
                    val edge = when {
                        i < fadeN -> i.toFloat() / fadeN
                        i > n - fadeN -> (n - i).toFloat() / fadeN
                        else -> 1f
                    }
                    // 0.16 of full scale. Interleaved stereo, so the same sample fills both
                    // channels.
                    val s = (sin(2 * PI * freq * i / 16000) * 0.16 * edge * 32767).toInt().toShort()
                    pcm[2 * i] = s; pcm[2 * i + 1] = s
                }
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(16000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setBufferSizeInBytes(pcm.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                try {
                    track.write(pcm, 0, pcm.size)
                    track.play()
                    // Static mode plays asynchronously; sleeping the full duration keeps stop from
                    // cutting the tone short.
                    Thread.sleep((dur * 1000).toLong())
                    track.stop()
                    track.release()
                } catch (e: Exception) {
                }
            }
        }
    }
    @Volatile private var lastEmitAt = 0L

    // Diagnose, 3 Ebenen:
    //   statPackets — was ankommt
    //   statNetGaps/statNetLost — was im Netz verloren ging GEGEN die App-Verwerfung
    //   statQueueMax — wie tief der Puffer lief
    private var statPackets = 0
    private var statTrimmed = 0
    private var statNetGaps = 0
    private var statNetLost = 0
    private var statQueueMax = 0
    private var trimmedSinceDecode = 0
    private var healthyStreak = 0
    private var dryStreak = 0
    private var newStream = false

    private var selfDrops = 0
    private var selfDropLog = 0L
    // Selbst verworfene Frames zaehlen, hoechstens alle 3 s eine Logzeile.
    private fun noteSelfDrop(why: String) {
        selfDrops++
        val nowMs = System.currentTimeMillis()
        // Count accumulates between log lines and restarts after each one.
        if (nowMs - selfDropLog > 3000L) {
            selfDropLog = nowMs
            DebugLog.log("RX selbst verworfen: $selfDrops Frames — $why")
            selfDrops = 0
        }
    }

    // Ankunftsmuster: Schübe (<5 ms) und Pausen zwischen den Paketen.
    @Volatile private var arrLast = 0L
    @Volatile private var arrRun = 0
    @Volatile private var arrRunMax = 0
    @Volatile private var arrBurstPkts = 0   // Pakete im Abstand <5ms ("Schub")
    @Volatile private var arrGapMax = 0L
    // Eine Bilanzzeile pro Pause: Puffer, Luecken, Schub/Pause.

    private fun logBilanz(why: String) {
        // Returning early also keeps the percentages below from dividing by zero.
        if (statPackets == 0) return
        // 250 packets are about 5 s of audio.
        val interessant = statNetLost > 0 || statTrimmed > 0 ||
            statQueueMax > jitterFrames + MAX_CONCEAL || statPackets >= 250
        if (interessant) {
            DebugLog.log("RX-Bilanz ($why): ${statPackets} Pakete, " +
                "Netz-Luecken $statNetGaps (${statNetLost} Frames, ${statNetLost*100/(statPackets+statNetLost)} %), " +
                "App verworfen $statTrimmed, Puffer max ${statQueueMax*20}ms, " +
                "Jitter jetzt ${jitterFrames*20}ms | " +
                "Ankunft: ${(arrBurstPkts*100/statPackets).coerceAtMost(100)} % im Schub (<5 ms), laengster Schub $arrRunMax Pakete, laengste Pause ${arrGapMax}ms")
        }
        // Counters reset whether or not a line was logged.
        statPackets = 0; statNetGaps = 0; statNetLost = 0; statTrimmed = 0; statQueueMax = 0
        arrRunMax = 0; arrBurstPkts = 0; arrGapMax = 0L; arrRun = 0
    }

    /**
     * dB to linear amplitude: 0 dB is 1.0, +6 dB about 2.0, −6 dB about 0.5.
     */
    fun setGainDb(db: Int) { gainFactor = Math.pow(10.0, db / 20.0).toFloat() }

    // Sanfter Begrenzer statt harter Clip: bis 24000 unverfälscht, darüber
    // weiche Sättigung bis 31000.
    private val LIM_KNEE = 24_000f
    private val LIM_CEIL = 31_000f

    // Lautstärke 0..4; Spitzen begrenzt per Limiter statt hart zu clippen

    fun setVolume(v: Float) { outGain = v.coerceIn(0f, 4f) }

    @Volatile var autoJitter = true

    private fun growJitter(why: String) {
        // A base of 0 disables growth entirely. The ceiling of 20 frames is 400 ms.
        if (baseJitterFrames <= 0) return
        if (jitterFrames >= JITTER_MAX) return
        jitterFrames++
        val now = System.currentTimeMillis()
        if (now - lastJitterLog > 3000L) {
            lastJitterLog = now
            DebugLog.log("RX Unterlauf ($why) -> Jitter ${jitterFrames*20}ms")
        }
    }

    fun start() {
        if (running) return
        codec.initDecoder(); decoderReady = true
        // With lastSeq at −1, the first frame is accepted with no concealment.
        lastSeq = -1          // erster Frame gilt sofort → kein Conceal-Burst
        priming = true        // erst jitterFrames Frames puffern
        running = true
        val gen = ++loopGen
        thread(name = "rx-loop", isDaemon = true) { rxLoop(gen) }
    }

    // network RX feeds RAW OPUS; decoding happens in rxLoop()
    fun pushOpus(opus: ByteArray, seq: Int) {
        if (!running || !decoderReady || transmitting) return
        if (fmMuted) { noteSelfDrop("stumm (nur DMR / DMR hat Vorrang)"); return }  // DMR only — no Opus in RX
        if (!RxArbiter.claim(RxArbiter.Mode.FM)){ noteSelfDrop("DMR hält den Lautsprecher"); return }
        val now = System.nanoTime()
        // Milliseconds since the previous packet, or −1 for the first one.
        val gap = if (arrLast == 0L) -1L else (now - arrLast) / 1_000_000
        arrLast = now
        // Gaps of 0..4 ms count as one burst.
        if (gap in 0..4) { arrRun++; if (arrRun > arrRunMax) arrRunMax = arrRun; arrBurstPkts++ }
        else { arrRun = 1 }
        // Gaps of 1 s or more are pauses between transmissions and stay out of the maximum.
        if (gap > arrGapMax && gap < 1000) arrGapMax = gap
        val p = Packet(opus, seq)
        // Capacity 50 frames of 20 ms, about 1 s. When full, the oldest frame gives way to the
        // newest.
        if (!queue.offer(p)) { queue.poll(); queue.offer(p) }   // drop oldest when full
    }

    // DMR PCM @8k mono → up-sample ×2 to 16 kHz mono → same jitter buffer.
    // Own packet type (pcm != null) bypasses OpusCodec entirely.
    fun pushPcm8k(pcm8: ShortArray) {
        if (!running || transmitting || pcm8.isEmpty()) return
        if (!RxArbiter.claim(RxArbiter.Mode.DMR)) return
        val out = ShortArray(pcm8.size * 2)
        var i = 0
        for (s in pcm8) {
            // Linear interpolation between neighbours, repeating the last sample at the end: [100,
            // 200] becomes [100, 150, 200, 200].
            val n = if (i + 1 < pcm8.size) pcm8[i + 1] else s
            out[2 * i] = s
            out[2 * i + 1] = ((s + n) / 2).toShort()
            i++
        }
        pcmSeq = (pcmSeq + 1) and 0xffff
        val p = Packet(null, pcmSeq, out)
        if (!queue.offer(p)) { queue.poll(); queue.offer(p) }
    }

    private fun openTrack(): AudioTrack {
        // At least 8 frames, 5120 bytes or 160 ms.
        val bufSize = maxOf(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * 8)
        // Media usage only on loudspeaker without Bluetooth SCO; otherwise voice-communication
        // usage.
        val usage = if (loudspeaker && !scoActive) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(bufSize).setTransferMode(AudioTrack.MODE_STREAM).build()
        audioTrack = t

        // Gewaehltes Ausgabegeraet vorziehen, falls gesetzt
        val pref = preferredOut
        if (pref != null) {
            // If the device can't be set, the track stays on default routing.
            try { t.setPreferredDevice(pref) } catch (e: Exception) {}
        }
        t.play(); t.setVolume(1f)
        return t
    }

    private var audioTrack: AudioTrack? = null
    /** Zählt die Starts: eine Schleife, die ein stop()+start() überholt hat, endet beim nächsten Umlauf. */
    @Volatile private var loopGen = 0
    private fun rxLoop(gen: Int) {
        var track = try { openTrack() } catch (e: Exception) {
            Log.e(TAG, "RX-Ausgabe: ${e.message}"); if (gen == loopGen) running = false; return
        }
        Log.d(TAG, "RX gestartet")
        try {
        while (running && gen == loopGen) {
            // nach TX: AudioTrack und Decoder neu aufsetzen
            if (needRestart) { needRestart = false
                try { track.stop(); track.release() } catch (e: Exception) {}
                track = openTrack()
                synchronized(codec) { if (gen == loopGen) try { codec.releaseDecoder(); codec.initDecoder(); decoderReady = true } catch (e: Exception) { Log.e(TAG, "Decoder re-init: ${e.message}") } }
                lastSeq = -1; priming = true
                Log.d(TAG, "RX AudioTrack + Decoder neu aufgesetzt (nach TX)")
            }
            // PRIMING: erst jitterFrames Frames sammeln, dann starten
            if (jitterFrames > 0) {
                if (priming) {
                    // Playback waits until jitterFrames frames are queued, checking every 5 ms.
                    if (queue.size < jitterFrames) { Thread.sleep(5); continue }
                    priming = false     // ab jetzt nur nachführen
                }
                val depth = queue.size
                if (depth > statQueueMax) statQueueMax = depth
                // Schub tiefer als Jitter + Conceal → Jitter eine Stufe hoeher
                if (depth > jitterFrames + MAX_CONCEAL) {
                    growJitter("Schub ${depth*20}ms")
                }
                // Obergrenze: aeltesten Frame verwerfen
                if (depth > JITTER_MAX + 10) {
                    queue.poll(); statTrimmed++; trimmedSinceDecode++
                }
            }
            // The 200 ms timeout defines the silence that ends a stream.
            val p = queue.poll(200, TimeUnit.MILLISECONDS)
            // LANGE STILLE (>200 ms): Bilanz schreiben, neu primen und den
            // naechsten Frame als neuen Sprecher behandeln.
            if (p == null) {
                        logBilanz("Pause")
                        // Unterlauf = wenn kurz vor der Pause Frames liefen.
                        val now = System.currentTimeMillis()
                        // A timeout within 400 ms of the last played frame means a running stream
                        // ran dry, not a normal end of speech.
                        if (now - lastEmitAt < 400) growJitter("Stille>200ms")
                        priming = true; dryStreak = 0; healthyStreak = 0; newStream = true
                continue
            }
            // DMR packet → raw PCM, straight out (no conceal/decode).
            val pcm = p.pcm
            // PCM packets from DMR and sidetone skip the duplicate check, concealment, loss
            // statistics, auto-jitter tuning and the raw tap. Their seq is never compared here.
            if (pcm != null) { emit(track, pcm); lastEmitAt = System.currentTimeMillis(); continue }
            // NEUER SPRECHER (nach Stille >200 ms, markiert oben):
            // Decoder neu aufsetzen.
            if (newStream) {
                newStream = false
                synchronized(codec) { if (gen == loopGen) try {
                    codec.releaseDecoder(); codec.initDecoder(); decoderReady = true
                } catch (e: Exception) { Log.e(TAG, "Decoder re-init (Sprecher): ${e.message}") } }
                lastSeq = -1
            }
            if (!decoderReady) continue
            // RUECKSTAU-BREMSE (Jitter aus): mehr als 15 Frames gestaut →
            // auf 3 Frames zurueck.
            if (jitterFrames <= 0 && queue.size > 15) {
                val auf = 3
                var ab = 0
                while (queue.size > auf) { queue.poll(); ab++ }
                statTrimmed += ab; trimmedSinceDecode += ab
                val now = System.currentTimeMillis()
                if (now - lastBacklogLog > 3000L) {
                    lastBacklogLog = now
                    DebugLog.log("RX Rückstau ${(ab+auf)*20} ms -> ${ab*20} ms verworfen (Jitter aus)")
                }
            }
            // AUTO-JITTER: wachsen bei leerem Puffer, zurueck zur Basis nach stabiler Phase
            if (queue.isEmpty()) {
                // Three decodes in a row that leave the queue empty raise the buffer one step.
                if (++dryStreak >= 3) { growJitter("Puffer leer (Burst)"); dryStreak = 0 }
                healthyStreak = 0
            } else {
                dryStreak = 0
                val healthyTarget = if (autoJitter) 3000 else 1500
                // Shrinks one step after 3000 (or 1500) consecutive non-empty polls, about 60 s
                // (or 30 s) of 20 ms frames. It never goes below baseJitterFrames.
                if (++healthyStreak >= healthyTarget && jitterFrames > baseJitterFrames) { jitterFrames--; healthyStreak = 0 }
            }
            val seq = p.seq
            // Sequence numbers are 16-bit and wrap. The mask keeps the distance positive: lastSeq
            // 65535 and seq 0 give diff 1. A late or reordered packet gives a diff above 32767; it
            // gets no concealment and no loss count, but is still decoded.
            val diff = (seq - lastSeq) and 0xFFFF
            // Duplikat (gleiche Nummer) wird verworfen
            if (lastSeq >= 0 && diff == 0) continue
            var conceal = 0
            // Concealment covers at most MAX_CONCEAL missing frames. Diff 1..7 gives conceal 0..6;
            // larger gaps are played without filling.
            if (lastSeq >= 0 && diff in 1..MAX_CONCEAL + 1) {
                conceal = diff - 1
            }
            statPackets++
            val tnj = trimmedSinceDecode; trimmedSinceDecode = 0
            // ECHTER NETZWERK-Paketverlust — die selbst verworfenen Pakete
            // werden aus der Luecke herausgerechnet.
            if (lastSeq >= 0 && diff in 2..32767) {
                // Frames the app trimmed itself since the last decode are not network loss. Diff 5
                // with 2 trimmed counts 2 lost frames.
                val lost = (diff - 1 - tnj).coerceAtLeast(0)
                if (lost > 0) { statNetGaps++; statNetLost += lost }
            }
            // Grosse Luecken (> Conceal) protokollieren, hoechstens alle 3 s
            if (lastSeq >= 0 && diff in (MAX_CONCEAL + 2)..32767) {
                val nowMs = System.currentTimeMillis()
                if (nowMs - lastLossLog > 3000L) {
                    lastLossLog = nowMs
                    val lueckeFrames = diff - 1
                    DebugLog.log("RX Lücke: ${lueckeFrames} Frames " +
                        "(~${lueckeFrames*20}ms)" +
                        if (tnj > 0) ", davon $tnj von der App verworfen" else ", im Netz")
                }
            }
            synchronized(codec) { if (gen == loopGen) try {
                // rawOut copies the frame first, because emit changes pcm in place through AGC and
                // applyOutput.
                fun play(pcm: ShortArray?) { pcm?.let { o -> rawOut(o); emit(track, o) } }

                // LOSS CONCEALMENT: fehlende Frames per PLC, der letzte per FEC
                // aus dem aktuellen Paket
                if (conceal >= 1) {
                    // All missing frames but the last are synthesised by PLC. The last is rebuilt
                    // from the current packet's FEC data. Diff 4 gives 2 PLC frames, 1 FEC frame,
                    // then the packet's own frame.
                    for (i in 0 until conceal - 1) play(codec.decodePlc())
                    play(codec.decodeFec(p.opus!!))
                }
                // the packet's own frame
                play(codec.decode(p.opus!!))
            } catch (e: Exception) { Log.e(TAG, "decode: ${e.message}") } }
            if (lastSeq < 0 || diff in 1..32767) lastSeq = p.seq
        }
        } catch (e: Exception) {
            Log.e(TAG, "RX-Loop-Fehler: ${e.message}")
            if (gen == loopGen) running = false
        } finally {
            // RX-Track freigeben
            try { track.stop() } catch (e: Exception) {}
            try { track.release() } catch (e: Exception) {}
            audioTrack = null
            Log.d(TAG, "RX gestoppt")
        }
    }

    private fun emit(t: AudioTrack, pcm: ShortArray) {
        // Pegel wird VOR AGC und Verstaerkung gemessen
        lastEmitAt = System.currentTimeMillis()
        // Computed as Int so −32768 becomes 32768, i.e. 100 %.
        var peak = 0; for (s in pcm) { val v=if(s<0) -s.toInt() else s.toInt(); if(v>peak) peak=v }
        // Level range 0..100, taken before AGC and gain.
        onLevel(peak * 100 / 32768)
        agc.process(pcm)          // optionale Gegenregelung
        applyOutput(pcm)
        t.write(pcm, 0, pcm.size)
    }

    /** Endstufe fuer alle RX-Pfade (Opus + DMR @8k + Sidetone): Stummschaltung,
     *  Verstaerkung, dann weicher Begrenzer. Liefert den Spitzenpegel in %. */
    private fun applyOutput(pcm: ShortArray): Int {
        var peak = 0
        // Muting scales to zero but still writes the frame, so the track keeps getting data at the
        // normal rate.
        val g = if (callMuted || userMuted || SstvSession.outputMuted) 0f else outGain * gainFactor
        for (i in pcm.indices) {
            val y = pcm[i] * g
            val ya = if (y < 0) -y else y
            val z = if (ya <= LIM_KNEE) y
                    // Soft-Knee: oberhalb LIM_KNEE tanh-Saettigung bis LIM_CEIL
                    else {
                        // At the knee the output equals the input. Above it the output approaches
                        // LIM_CEIL but never passes it. An input of 31000 gives 24000 +
                        // 7000·tanh(1), about 29331.
                        val e = (LIM_CEIL - LIM_KNEE) * tanh(((ya - LIM_KNEE) / (LIM_CEIL - LIM_KNEE)).toDouble()).toFloat()
                        if (y < 0) -(LIM_KNEE + e) else (LIM_KNEE + e)
                    }
            val o = z.toInt().coerceIn(-32768, 32767)
            pcm[i] = o.toShort()
            val ao = if (o < 0) -o else o
            if (ao > peak) peak = ao
        }
        return peak * 100 / 32768
    }

    fun flush() { queue.clear() }

    fun stop() {
        // The loop notices within one 200 ms poll and releases the track in its finally block.
        running = false
        decoderReady = false
        queue.clear()
        synchronized(codec) {
            loopGen++
            try { codec.release() } catch (e: Exception) {}
        }
    }

    private class Packet(val opus: ByteArray?, val seq: Int, val pcm: ShortArray? = null)
}
