/*
 * Captures 16 kHz mono microphone audio on a background thread, processes it frame by frame and
 * sends each Opus-encoded frame as a UDP datagram to one fixed address. start() sets the volatile
 * transmitting flag and spawns txLoop, which owns the AudioRecord, the optional platform effects
 * and the encoder for one transmission. stop() only clears the flag; the loop's finally block then
 * sends a FLUSH packet before releasing those resources. Each full 320-sample frame passes through
 * tone notching or muting, gain with noise gate and soft clipping, software AGC, VU reporting and
 * the TOT/VOX timers before encoding. Gain, gate and AGC can be changed from other threads while
 * the loop runs, and automatic ends are reported through onAutoStop as "MIC", "TOT" or "VOX".
 */
package de.telsalix.jaytrxpoc.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.data.Traffic
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.tanh

/**
 * Mic → (PTT-Ton-Notch bzw. Stummschaltung) → Verstärkung + Noise-Gate → AGC → OPUS → UDP senden.
 *
 * Optionale Android-Effekte: Platform-AGC, NoiseSuppressor und (nur bei Quelle 0) AEC.
 *
 * Vu-Pegel wird über onVu() an die UI gemeldet.
 */
class TxPipeline(
    private val udp: DatagramSocket,
    private val udpAddr: InetSocketAddress,
    private val clientId: Int,
    private val seqProvider: () -> Int,
    private val onVu: (Int) -> Unit = {},
    private val micGainDb: Int = 0,
    private val noiseGate: Int = 0,
    agcTx: Boolean = false,
    private val opusBitrateBps: Int = 24000,
    private val platformFx: Boolean = true,
    private val micSource: Int = 0,
    private val muteStartMs: Int = 0,
    private val toneFreqs: FloatArray = floatArrayOf(),
    private val maxTxSec: Int = 0,
    private val voxTimeoutSec: Int = 0,
    private val punch: Boolean = true,
    private val onAutoStop: (reason: String) -> Unit = {},
    private val onMicSilent: () -> Unit = {},
) {
    private val TAG = "TX"
    // 16000 Hz with 320 samples gives 20 ms frames, which the 50-frame silence count and the
    // notchedFrames * 20 log rely on.
    private val SAMPLE_RATE = 16000
    private val FRAME_SIZE = 320
    // Written as the first big-endian short of each datagram to tell audio packets from the flush
    // packet.
    private val UDP_AUDIO = 101
    private val UDP_FLUSH = 102
    // VOX threshold in percent of full scale; with integer division, a frame peak of at least 1967
    // counts as voice.
    private val VOX_PEAK_PCT = 6

    // Created only when platformFx is set, and freed and nulled in releasePlatformFx at the end of
    // every transmission.
    private var agcFx: AutomaticGainControl? = null
    private var nsFx: NoiseSuppressor? = null
    private var aecFx: AcousticEchoCanceler? = null

    /** PTT-Ton-Notch; null ohne Tonfrequenzen. */
    private val notch = if (toneFreqs.isEmpty()) null else ToneNotch(SAMPLE_RATE, toneFreqs)
    /** Im Notch gefiltert gesendete Frames (für das Log am Sendeende). */
    private var notchedFrames = 0
    /** Protokoll (siehe unten): PTT-Ton-Peaks je 20 ms-Frame der ersten Sekunde als Spur. */
    private val tonePlot = StringBuilder()
    // Loudest tone energy seen in the first second and its offset in ms from mic start; both are
    // reset at the start of each txLoop.
    private var toneMax = 0f
    private var toneMaxAt = 0
    /** True, sobald ein PTT-Ton erkannt wurde. */
    private var toneSeen = false
    private var lastToneMs = 0L
    /** Ton-Energie über dieser Schwelle zählt als „Ton da". */
    private val TONE_ON = 800f
    /** Nachverstärkung vor dem weichen Clipping (Punch hebt stärker an). */
    private val TX_MAKEUP = if (punch) 1.5f else 1.12f
    /** Ab diesem Pegel beginnt das weiche Clipping. */
    private val CLIP_KNEE = if (punch) 20000f else 29500f
    /** Obergrenze, an die sich das weiche Clipping annähert. */
    private val CLIP_CEIL = 32000f

    // Volatile because start and stop run on caller threads while txLoop polls the flag in both
    // its outer and inner read loops.
    @Volatile private var transmitting = false
    /** Harte Stummschaltung bis zu diesem Zeitpunkt (currentTimeMillis). */
    @Volatile var muteUntilMs = 0L
    // dB to linear factor: 0 dB gives 1.0 and 6 dB gives about 1.995; volatile so a setter call
    // takes effect on the next frame.
    @Volatile private var micGain: Float = Math.pow(10.0, micGainDb / 20.0).toFloat()
    // Threshold in post-gain sample units; for example, noiseGate 4 gives 1000, and 0 turns the
    // gate off.
    @Volatile private var gateThreshold: Int = noiseGate * 250

    /** Software-AGC für den Sendeweg. */
    private val agc = Agc().apply { setEnabled(agcTx) }
    // Non-null only while txLoop runs; both are cleared in its finally block.
    private var recorder: AudioRecord? = null
    private var codec: OpusCodec? = null
    /** Zählt aufeinanderfolgende reine Null-Frames vom Mikrofon. */
    private var silentFrames = 0

    // Same conversion as the initializer; for example, -6 dB gives about 0.501.
    fun setMicGainDb(db: Int) {
        micGain = Math.pow(10.0, db / 20.0).toFloat()
    }

    /** Live-Setzer für Noise-Gate. */
    fun setNoiseGate(g: Int) {
        gateThreshold = g * 250
    }

    /** Live-Setzer für Tx-AGC. */
    fun setAgcEnabled(on: Boolean) {
        agc.setEnabled(on)
    }

    // A repeated call while a loop is running returns without starting another one; the flag is
    // set before the thread starts, so isTransmitting reports true at once.
    fun start() {
        if (transmitting) return
        transmitting = true
        thread(name = "tx-loop", isDaemon = true) { txLoop() }
    }

    // Returns without waiting. Because endReason stays null on this path, onAutoStop is not called
    // for a manual stop.
    fun stop() {
        transmitting = false
        // Aufnahme stoppt im txLoop selbst → dort wird zuerst FLUSH gesendet,
        // danach das Mikrofon freigegeben.
    }

    fun isTransmitting(): Boolean = transmitting

    private fun txLoop() {
        val tTap = System.currentTimeMillis()
        // The buffer is raised to at least 2560 bytes, which is 1280 16-bit samples or four 20 ms
        // frames.
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(FRAME_SIZE * 4 * 2)
        // Quelle 0 → VOICE_COMMUNICATION, 1 → VOICE_RECOGNITION, 2 → MIC
        val sourceId = when (micSource) {
            1 -> MediaRecorder.AudioSource.VOICE_RECOGNITION
            2 -> MediaRecorder.AudioSource.MIC
            else -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
        }
        // If the recorder cannot be created or initialized, the method returns before the
        // try/finally, so no FLUSH is sent; only the flag is cleared and "MIC" is reported.
        val rec = try {
            AudioRecord(
                sourceId, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBuf,
            )
        } catch (e: Exception) {
            android.util.Log.e(TAG, "AudioRecord-Init: ${e.message}")
            transmitting = false
            onAutoStop("MIC")
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            android.util.Log.e(TAG, "AudioRecord nicht initialisiert")
            transmitting = false
            try { rec.release() } catch (_: Exception) {}
            onAutoStop("MIC")
            return
        }
        recorder = rec
        val tRecReady = System.currentTimeMillis()
        // The effects attach to the recorder's session id, so the recorder must exist first.
        if (platformFx) enablePlatformFx(rec.audioSessionId)
        codec = OpusCodec().apply { initEncoder(opusBitrateBps) }
        val tCodecReady = System.currentTimeMillis()

        val pcm = ShortArray(FRAME_SIZE)
        var noDataCount = 0
        var firstFrameLogged = false
        var endReason: String? = null
        try {
            rec.startRecording()
            val tMicRunning = System.currentTimeMillis()
            // Per-transmission tone and silence state is reset here, so the end-of-send log
            // describes only this transmission.
            notch?.reset(); notchedFrames = 0; toneSeen = false
            lastToneMs = tMicRunning
            tonePlot.setLength(0); toneMax = 0f; toneMaxAt = 0
            silentFrames = 0

            android.util.Log.d(TAG, "TX gestartet")
            DebugLog.log(
                "TX-Start: Mic anlegen ${tRecReady - tTap}ms, Effekte+Opus ${tCodecReady - tRecReady}ms, " +
                    "startRecording ${tMicRunning - tCodecReady}ms " +
                    "(Quelle $micSource, PlattformFX $platformFx, Stummfenster PTT-Ton ${muteStartMs}ms)",
            )
            // The VOX timer starts at mic start, so silence from the very beginning counts toward
            // voxTimeoutSec.
            var lastVoiceMs = tMicRunning      // VOX-Zeitgeber

            while (transmitting) {
                // Puffer vollständig lesen — partielle Reads ("only N samples") korrumpieren Opus sonst
                var off = 0
                // A read result of zero or an error code stops filling; the transmitting check
                // keeps stop() from waiting on a full frame.
                while (off < FRAME_SIZE && transmitting) {
                    val n = rec.read(pcm, off, FRAME_SIZE - off)
                    if (n <= 0) break
                    off += n
                }
                // The partial frame is discarded. With 20 ms sleeps, 100 consecutive misses is
                // about 2 s; after stop() the continue simply lets the outer while exit.
                if (off < FRAME_SIZE) {
                    // Unvollständiger Frame
                    if (transmitting) {
                        noDataCount++
                        if (noDataCount >= 100) {
                            // 2 s ohne Mic-Daten
                            DebugLog.log("TX: Mikrofon liefert keine Daten mehr — Sendung beendet")
                            endReason = "MIC"
                            break
                        }
                        try { Thread.sleep(20) } catch (_: InterruptedException) {}
                    }
                    continue
                }
                noDataCount = 0
                // Stille-Erkennung: reine Null-Frames vom Mikrofon sichtbar machen
                if (pcm.all { it.toInt() == 0 }) {
                    silentFrames++
                    if (silentFrames == 50) { // ~1 s
                        android.util.Log.w(TAG, "Mikrofon liefert nur Stille")
                        DebugLog.log(
                            "TX: Mikrofon liefert nur STILLE (Quelle $micSource, Headset-Mic erzwungen=${micSource == 0}) " +
                                "— Recht „nur waehrend der Nutzung\", fehlendes Headset oder anderes Programm am Mikrofon?",
                        )
                        onMicSilent()
                    }
                } else silentFrames = 0
                if (!firstFrameLogged) {
                    DebugLog.log(
                        "TX-Start: erstes Mikrofon-Frame nach ${System.currentTimeMillis() - tMicRunning}ms " +
                            "(gesamt ab Sendetaste ${System.currentTimeMillis() - tTap}ms)",
                    )
                    firstFrameLogged = true
                }
                // One timestamp per frame drives the mute windows and tone timing.
                val frameMs = System.currentTimeMillis()
                // PTT-Ton-Notch: VOR Gain/AGC/Gate.
                val n = notch
                if (n != null) {
                    // Ton-Energie VOR dem Filtern messen (der Notch löscht sein Ziel).
                    val e = n.measure(pcm)
                    val tMs = frameMs - tMicRunning
                    // Only the first second is plotted, with one character per 20 ms frame, so the
                    // plot holds about 50 characters.
                    if (tMs < 1000) {
                        tonePlot.append(when {
                            e > 3000 -> '#'; e > 1000 -> '+'; e > 300 -> '-'; e > 100 -> '.'; e > 30 -> ':'; else -> '_'
                        })
                        if (e > toneMax) { toneMax = e; toneMaxAt = tMs.toInt() }
                    }
                    if (e > TONE_ON) { toneSeen = true; lastToneMs = frameMs }
                    // Filtern bis 600 ms nach Ende des Stummfensters bzw. der Stummschaltung.
                    if (tMs < muteStartMs + 600L || frameMs < muteUntilMs + 600) { n.process(pcm); notchedFrames++ }
                } else if ((muteStartMs > 0 && frameMs - tMicRunning < muteStartMs) || frameMs < muteUntilMs) {
                    Arrays.fill(pcm, 0.toShort()) // harte Stummschaltung ohne Notch
                }
                // The gate sees the post-gain peak, and the AGC then works on the gated output.
                applyMicGainAndGate(pcm)
                agc.process(pcm)               // nach dem Gate
                // Vu-Pegel nach Verstärkung, Gate und AGC melden.
                onVu(peakPercent(pcm))
                val levelledMs = System.currentTimeMillis()
                // VOX-/TOT-Zeitgeber nach der Pegelung.
                if (peakPercent(pcm) >= VOX_PEAK_PCT) lastVoiceMs = levelledMs
                // Both timers are checked before encoding, so the frame that triggers the stop is
                // not sent. For example, maxTxSec 60 ends at the first frame 60000 ms or more
                // after startRecording.
                if (maxTxSec > 0 && levelledMs - tMicRunning >= maxTxSec * 1000L) { endReason = "TOT"; break }
                if (voxTimeoutSec > 0 && levelledMs - lastVoiceMs >= voxTimeoutSec * 1000L) { endReason = "VOX"; break }
                // A null or empty encoder result sends nothing and takes no sequence number.
                val encoded = codec?.encode(pcm)
                if (encoded != null && encoded.isNotEmpty()) {
                    val seq = seqProvider()
                    // The header is four big-endian shorts: type 101, clientId, seq and payload
                    // length, followed by the Opus bytes. Each value is cut to 16 bits, so seq
                    // 70000 is sent as 4464.
                    val buf = ByteBuffer.allocate(encoded.size + 8).order(ByteOrder.BIG_ENDIAN)
                    buf.putShort(UDP_AUDIO.toShort())
                    buf.putShort(clientId.toShort())
                    buf.putShort(seq.toShort())
                    buf.putShort(encoded.size.toShort())
                    buf.put(encoded)
                    try {
                        // Send errors are ignored so one failed datagram doesn't end transmission;
                        // traffic is counted only after a successful send.
                        udp.send(DatagramPacket(buf.array(), buf.array().size, udpAddr))
                        Traffic.add(Traffic.Src.AUDIO_TX, buf.array().size + 28)
                    } catch (_: Exception) {}
                }
            }
            // endReason is set only by the MIC, TOT and VOX breaks.
            if (endReason != null) {
                android.util.Log.i(TAG, "Auto-Stop ($endReason)")
                onAutoStop(endReason!!)
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "TX-Loop-Fehler: ${e.message}")
            // The callback fires only if the flag was still set, so an exception after a manual
            // stop reports nothing.
            if (transmitting) { transmitting = false; onAutoStop("MIC") }
        } finally {
            // Reihenfolge beachten: erst TX-Flush senden, dann alle Audio-Ressourcen freigeben.
            sendTxFlush()
            // Resets the VU display to zero once sending ends.
            onVu(0)
            // Logs the notched duration in 20 ms units, for example 45 frames as 900 ms; the level
            // plot is added only if the loudest tone exceeded 100.
            if (notch != null && notchedFrames > 0) {
                val tm = toneMax  // lokale Kopie
                DebugLog.log(
                    "PTT-Ton: ${notchedFrames * 20}ms gefiltert gesendet (lautester Ton ${tm.toInt()} " +
                        "bei $toneMaxAt" + "ms)" +
                        if (tm > 100f) "\n         Tonpegel je 20ms ab Mic-Start: $tonePlot" else "",
                )
            }
            releasePlatformFx()
            // Each release step is wrapped on its own so that a failure cannot skip the later
            // ones.
            try { rec.stop() } catch (_: Exception) {}
            try { rec.release() } catch (_: Exception) {}
            recorder = null
            codec?.releaseEncoder(); codec = null
            android.util.Log.d(TAG, "TX gestoppt (FLUSH und Mic-Freigabe zuerst)")
        }
    }

    /** Sendet die FLUSH-Nachricht über denselben UDP-Socket. */
    private fun sendTxFlush() {
        // A 6-byte packet of type 102, clientId and seq with no length field; it takes a fresh
        // sequence number like an audio frame, and errors are ignored.
        try {
            val seq = seqProvider()
            val payload = java.nio.ByteBuffer.allocate(6).order(java.nio.ByteOrder.BIG_ENDIAN)
                .putShort(UDP_FLUSH.toShort())
                .putShort(clientId.toShort())
                .putShort(seq.toShort())
                .array()
            udp.send(DatagramPacket(payload, payload.size, udpAddr))
        } catch (_: Exception) {}
    }

    /** Platform-AGC + NoiseSuppressor (+ AEC nur bei Quelle 0). */
    private fun enablePlatformFx(sessionId: Int) {
        // Each effect is optional, and a null from create leaves its field null. An exception
        // skips the remaining effects but keeps those already created, which releasePlatformFx
        // still frees.
        try {
            if (AutomaticGainControl.isAvailable()) {
                agcFx = AutomaticGainControl.create(sessionId)?.also { it.setEnabled(true) }
            }
            if (NoiseSuppressor.isAvailable()) {
                nsFx = NoiseSuppressor.create(sessionId)?.also { it.setEnabled(true) }
            }
            // Echo cancellation is added only for source 0, VOICE_COMMUNICATION.
            if (micSource == 0 && AcousticEchoCanceler.isAvailable()) {
                aecFx = AcousticEchoCanceler.create(sessionId)?.also { it.setEnabled(true) }
            }
            android.util.Log.d(TAG, "Platform-FX: AGC=${agcFx?.enabled} NS=${nsFx?.enabled} AEC=${aecFx?.enabled}")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Platform-FX: ${e.message}")
        }
    }

    private fun releasePlatformFx() {
        // Each release has its own try so one failure doesn't leave the other effects alive.
        try { agcFx?.release() } catch (_: Exception) {}
        try { nsFx?.release() } catch (_: Exception) {}
        try { aecFx?.release() } catch (_: Exception) {}
        agcFx = null; nsFx = null; aecFx = null
    }

    /**  Verstärkung + Noise-Gate.
    Die rohe Handy-Aufnahme ist oft zu leise → mit micGain anheben; "weiches Clipping"
    (tanh) knickt nur laute Spitzen sanft ab. Das Gate schaltet unter dem Schwellwert
    still (Störgeräusche zwischen den Worten). */
    private fun applyMicGainAndGate(pcm: ShortArray) {
        // This is the combined factor; for example, 6 dB with punch gives about 1.995 * 1.5 ≈
        // 2.99.
        val g = micGain * TX_MAKEUP
        // The peak is taken from the gained but unclipped values, which is what the gate compares
        // against.
        var peak = 0
        for (i in pcm.indices) {
            val s = (pcm[i] * g).toInt()
            if (abs(s) > peak) peak = abs(s)
        }
        // The gate acts on whole frames: with threshold 1000, a frame whose gained peak is 800
        // becomes all zeros.
        if (gateThreshold > 0 && peak < gateThreshold) {
            for (i in pcm.indices) pcm[i] = 0  // Gate zu → Stille
            return
        }
        for (i in pcm.indices) {
            val v = pcm[i] * g
            val av = if (v < 0f) -v else v
            val a = CLIP_KNEE
            // Above the knee, the excess is squeezed by tanh toward CLIP_CEIL, and values below
            // the knee pass unchanged. With punch, 26000 maps to 20000 + 12000 * tanh(0.5) ≈
            // 25545.
            val shaped = if (av > a) {
                val b = CLIP_CEIL
                val k = a + (b - a) * tanh(((av - a) / (b - a)).toDouble()).toFloat()
                if (v < 0f) -k else k
            } else v
            pcm[i] = shaped.toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    // Returns 0 to 100; a sample of -32768 gives 100, and a peak of 16384 gives 50.
    private fun peakPercent(pcm: ShortArray): Int {
        var peak = 0
        for (s in pcm) {
            val a = abs(s.toInt())
            if (a > peak) peak = a
        }
        return peak * 100 / 32768
    }
}
