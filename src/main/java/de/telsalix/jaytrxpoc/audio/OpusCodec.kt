package de.telsalix.jaytrxpoc.audio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

/**
 * Opus 16 kHz mono, 20 ms = 320 Samples je Frame (net/AudioConst), ueber die Java-Bibliothek Concentus.
 * Encoder und Decoder sind getrennt anleg- und freigebbar; nach release() wieder verwendbar.
 * Synchronized: RxPipeline.stop() gibt frei, waehrend rxLoop noch dekodieren kann.
 */
class OpusCodec {
    private val SAMPLE_RATE = 16000
    private val FRAME_SIZE = 320
    private val MAX_PACKET = 1275

    private var encoder: OpusEncoder? = null
    private var decoder: OpusDecoder? = null

    /** Sprach-Encoder (VOIP) mit In-Band-FEC, damit die Gegenseite verlorene Frames rekonstruieren kann. */
    @Synchronized fun initEncoder(bitrateBps: Int) {
        encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            bitrate = bitrateBps
            signalType = OpusSignal.OPUS_SIGNAL_VOICE
            useInbandFEC = true
            packetLossPercent = 10
        }
    }

    /** SSTV-Toene: Musik-/Audio-Modus. */
    @Synchronized fun initSstvEncoder(bitrateBps: Int) {
        encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_AUDIO).apply {
            bitrate = bitrateBps
            signalType = OpusSignal.OPUS_SIGNAL_MUSIC
        }
    }

    /** Ein Frame (320 Samples) → Opus-Paket; null ohne Encoder oder bei Fehler. */
    @Synchronized fun encode(pcm: ShortArray): ByteArray? {
        val enc = encoder ?: return null
        return try {
            val out = ByteArray(MAX_PACKET)
            val n = enc.encode(pcm, 0, FRAME_SIZE, out, 0, out.size)
            out.copyOf(n)
        } catch (_: Exception) { null }
    }

    @Synchronized fun releaseEncoder() { encoder = null }

    @Synchronized fun initDecoder() { decoder = OpusDecoder(SAMPLE_RATE, 1) }

    @Synchronized fun releaseDecoder() { decoder = null }

    /** Das Paket selbst dekodieren. */
    @Synchronized fun decode(opus: ByteArray): ShortArray? = run(opus, false)

    /** Den verlorenen Frame VOR [opus] aus dessen In-Band-FEC wiederherstellen. */
    @Synchronized fun decodeFec(opus: ByteArray): ShortArray? = run(opus, true)

    /** Packet-Loss-Concealment: einen fehlenden Frame synthetisieren. */
    @Synchronized fun decodePlc(): ShortArray? = run(null, false)

    private fun run(opus: ByteArray?, fec: Boolean): ShortArray? {
        val dec = decoder ?: return null
        return try {
            val pcm = ShortArray(FRAME_SIZE)
            val n = dec.decode(opus, 0, opus?.size ?: 0, pcm, 0, FRAME_SIZE, fec)
            if (n <= 0) null else if (n == FRAME_SIZE) pcm else pcm.copyOf(n)
        } catch (_: Exception) { null }
    }

    @Synchronized fun release() { encoder = null; decoder = null }
}
