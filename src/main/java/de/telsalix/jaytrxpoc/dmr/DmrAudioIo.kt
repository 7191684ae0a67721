/*
 * Creates 8 kHz mono 16-bit audio tracks and recorders for DMR. Each call returns a new object
 * that the caller owns and must release. Output usage and the preferred device follow RxPipeline's
 * current flags, which are read at creation time.
 */
package de.telsalix.jaytrxpoc.dmr

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import de.telsalix.jaytrxpoc.audio.RxPipeline

/** Wiedergabe und Aufnahme für DMR: 8 kHz, mono, PCM 16 Bit (160 Samples = 20 ms). */
object DmrAudioIo {
    private const val RATE = 8000

    /** Ausgabe wie im Funknetz-Empfang: Lautsprecher ohne SCO als Medien, sonst Sprache. */
    fun newPlayer(): AudioTrack {
        // The buffer is at least 2560 bytes, which is 1280 samples or 160 ms at 8 kHz, even when
        // the platform minimum is smaller.
        val buf = maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 320 * 8)
        // Media usage only when loudspeaker is on and SCO is off; an active SCO headset forces
        // voice-communication usage.
        val usage = if (RxPipeline.loudspeaker && !RxPipeline.scoActive) AudioAttributes.USAGE_MEDIA
                    else AudioAttributes.USAGE_VOICE_COMMUNICATION
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(buf).setTransferMode(AudioTrack.MODE_STREAM).build()
        // A device that cannot be set is ignored, and the track plays on the default route.
        RxPipeline.preferredOut?.let { runCatching { t.setPreferredDevice(it) } }
        return t
    }

    /** Quelle 1 → VOICE_RECOGNITION, 2 → MIC, sonst VOICE_COMMUNICATION (wie im Funknetz). */
    fun newRecorder(source: Int): AudioRecord {
        // Any other source value, including 0, selects VOICE_COMMUNICATION.
        val src = when (source) {
            1 -> MediaRecorder.AudioSource.VOICE_RECOGNITION
            2 -> MediaRecorder.AudioSource.MIC
            else -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
        }
        // The recorder buffer is at least 1280 bytes, which is 640 samples or 80 ms at 8 kHz.
        val buf = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 320 * 4)
        return AudioRecord(src, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf)
    }
}
