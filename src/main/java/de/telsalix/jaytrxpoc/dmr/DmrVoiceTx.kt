/*
 * Records 160-sample microphone blocks on a daemon thread, runs each through the TX level stage
 * and hands it to the vocoder's encodeAsync. The vocoder's onEncoded callback feeds 9-byte frames
 * to onFrame, which bundles every three into one 27-byte packet for client.txAudio. start opens
 * the session and the link transmission; stop ends the record loop, pads any partial packet with
 * SILENCE, closes intake and ends the transmission. The frames list is shared between the encode
 * callback and the thread calling stop, so every access to it holds its lock.
 */
package de.telsalix.jaytrxpoc.dmr

import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.vocoder.AmbeRate
import de.telsalix.jaytrxpoc.vocoder.PipelineVocoder
import kotlin.concurrent.thread

/**
 * Sende-Kette: Mikrofon → AMBE-Vocoder → 3 Frames je DMR-Paket.
 * Die Aufnahme läuft in einem eigenen Thread; drei 9-Byte-Frames bündeln sich
 * zu einem Paket, beim PTT-Ende wird mit Stille aufgefüllt.
 */
class DmrVoiceTx(
    private val client: DmrLink,
    private val vocoder: PipelineVocoder,
    private val dst: Int,
    private val group: Boolean,
    private val level: DmrTxLevel,
    private val micSource: Int
) {
    @Volatile private var running = false
    /**
     * Stays true after running is cleared, so late vocoder frames are still collected until stop
     * has padded and flushed under the lock.
     */
    @Volatile private var accepting = false
    /**
     * Never holds more than three frames, because onFrame flushes at exactly three and stop pads
     * up to three before flushing.
     */
    private val frames = ArrayList<ByteArray>(3)
    private var packets = 0
    private var recThread: Thread? = null

    /** Sende-Pegel (nach DmrTxLevel, vor dem Vocoder) in % — für die Balkenanzeige */
    var onLevel: (Int) -> Unit = {}
    /**
     * Maximum absolute sample seen since the last level log line, before the level stage; both
     * peaks are reset after each log.
     */
    private var peakRaw = 0
    private var peakOut = 0   // Spitze nach level.process
    private var lastLevelLog = 0L

    fun start() {
        if (running) return
        running = true
        accepting = true
        vocoder.rate = AmbeRate.AMBE2450_FEC
        vocoder.beginSession()
        vocoder.onEncoded = { f -> onFrame(f) }
        client.txStart(dst, group)
        recThread = thread(isDaemon = true, name = "dmr-tx") { recordLoop() }
        DebugLog.log("DMR TX Start → ${if (group) "TG" else "Einzelruf"} $dst")
    }

    fun stop() {
        if (!running) return
        running = false
        // The wait is capped at 500 ms, and stop continues even if the record thread is still
        // inside read.
        try { recThread?.join(500) } catch (_: Exception) {}
        // kurz warten, damit der Vocoder noch ausstehende Frames liefert
        Thread.sleep(80)
        synchronized(frames) {
            if (frames.isNotEmpty()) {
                // Example: one pending frame gets two SILENCE frames appended, and the 27-byte
                // packet is sent.
                while (frames.size < 3) frames.add(SILENCE)
                flush()
            }
            accepting = false
        }
        vocoder.onEncoded = {}
        client.txEnd(dst, group)
        onLevel(0)
        DebugLog.log("DMR TX Ende, $packets Pakete")
        if (level.notchedFrames > 0)
            // Each notched frame is counted as 20 ms.
            DebugLog.log("DMR PTT-Ton: ${level.notchedFrames * 20}ms gefiltert gesendet " +
                "(lautester Ton ${level.toneLoudest}" +
                if (level.toneLoudest > 100) ")\n             Tonpegel je 20ms: ${level.tonePlot}" else ")")
    }

    private fun recordLoop() {
        var curSource = micSource
        var rec = try { DmrAudioIo.newRecorder(curSource) } catch (e: Exception) {
            DebugLog.log("DMR-Mikrofon: ${e.message}"); return
        }
        val buf = ShortArray(160)
        var allZeroCount = 0
        var fellBackToRaw = false
        try {
            rec.startRecording()
            DebugLog.log("DMR-Mikrofon: Quelle $curSource, Zustand ${rec.state}, " +
                "Aufnahme ${rec.recordingState}, Session ${rec.audioSessionId}")
            while (running) {
                var read = 0
                // A non-positive read result ends filling early, and the incomplete block is then
                // skipped rather than encoded.
                while (read < 160 && running) {
                    val r = rec.read(buf, read, 160 - read)
                    if (r <= 0) break
                    read += r
                }
                if (read != 160) continue
                var peak = 0
                for (s in buf) { val a = if (s < 0) -s else s.toInt(); if (a > peak) peak = a }
                // The counter counts consecutive all-zero blocks, since any nonzero block resets
                // it, and the source switch can happen only once per recording.
                if (peak == 0) {
                    allZeroCount++
                    if (allZeroCount == 50) {
                        DebugLog.log("DMR-Mikrofon: liefert nur STILLE (Quelle $curSource, Aufnahme ${rec.recordingState})" +
                            if (curSource != 2) " — wechsle auf Roh (MIC)" else
                                " — Mikrofonrecht/andere App pruefen")
                        // einmaliger Wechsel auf Quelle 2, dieser Block wird nicht gesendet
                        if (curSource != 2 && !fellBackToRaw) {
                            try { rec.stop() } catch (_: Exception) {}
                            rec.release()
                            rec = DmrAudioIo.newRecorder(2)
                            rec.startRecording()
                            fellBackToRaw = true
                            allZeroCount = 0
                            curSource = 2
                            continue
                        }
                    }
                } else allZeroCount = 0
                // A copy is taken because buf is overwritten by the next read while encodeAsync
                // may still be working on the block.
                val pcm = buf.copyOf()
                level.process(pcm)
                var peakPcm = 0
                for (s in pcm) { val a = if (s < 0) -s else s.toInt(); if (a > peakPcm) peakPcm = a }
                if (peak > peakRaw) peakRaw = peak
                if (peakPcm > peakOut) peakOut = peakPcm
                val now = System.currentTimeMillis()
                // Limits the level log to roughly one line every two seconds.
                if (now - lastLevelLog > 2000) {
                    lastLevelLog = now
                    DebugLog.log("DMR TX Pegel: Mikro ${peakRaw * 100 / 32768}% → Vocoder ${peakOut * 100 / 32768}%")
                    peakRaw = 0; peakOut = 0
                }
                // Example: a peak of 16384 gives 16384 * 100 / 32768 = 50 %.
                onLevel(peakPcm * 100 / 32768)
                vocoder.encodeAsync(pcm)
            }
        } catch (e: Exception) {
            DebugLog.log("DMR-TX-Audio: ${e.message}")
        } finally {
            try { rec.stop() } catch (_: Exception) {}
            rec.release()
        }
    }

    private fun onFrame(f: ByteArray) {
        // Frames that arrive after the final pad and flush in stop are discarded. The lock keeps this add
        // from racing with the final pad and flush in stop, which runs on another thread.
        synchronized(frames) {
            if (!accepting) return
            // copyOf(9) truncates a longer frame or zero-pads a shorter one, so each slot in the
            // packet is exactly 9 bytes.
            frames.add(f.copyOf(9))
            if (frames.size == 3) flush()
        }
    }

    private fun flush() {
        val pkt = ByteArray(27)
        // Frame i occupies bytes i*9 through i*9+8 of the packet.
        for (i in 0 until 3) frames[i].copyInto(pkt, i * 9, 0, 9)
        client.txAudio(pkt)
        frames.clear()
        packets++
    }

    companion object {
        val SILENCE =
            byteArrayOf(0xB9.toByte(), 0xE8.toByte(), 0x81.toByte(), 0x52, 0x61, 0x73, 0x00, 0x2A, 0x6B)
    }
}
