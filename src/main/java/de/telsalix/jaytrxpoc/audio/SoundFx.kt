package de.telsalix.jaytrxpoc.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/**
 * Kurze Sound-Effekte über zwei [SoundPool]s: [normal] hängt je nach Lautsprecher-Schalter
 * am Medien- ([AudioAttributes.USAGE_MEDIA]) oder Gesprächs-Lautstärkeregler
 * ([AudioAttributes.USAGE_VOICE_COMMUNICATION]), [voice] immer am Gesprächs-Lautstärkeregler.
 */
class SoundFx(private val ctx: Context, loudspeaker: Boolean) {

    /**
     * The loudspeaker choice is fixed when this object is built; switching the output means
     * creating a new SoundFx.
     */
    private val normal: SoundPool = buildPool(if (loudspeaker) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION)
    private val voice: SoundPool = buildPool(AudioAttributes.USAGE_VOICE_COMMUNICATION)
    private val normalIds = HashMap<Int, Int>()
    private val voiceIds = HashMap<Int, Int>()

    private fun buildPool(usage: Int): SoundPool =
        SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()

    /** Lädt [rawRes] einmalig in **beide** Pools. */
    fun load(rawRes: Int) {
        // SoundPool loads asynchronously and returns the sample id at once, so the map check only
        // prevents loading the same resource twice.
        if (rawRes !in normalIds) normalIds[rawRes] = normal.load(ctx, rawRes, 1)
        if (rawRes !in voiceIds) voiceIds[rawRes] = voice.load(ctx, rawRes, 1)
    }

    /** Spielt [rawRes] über den Voice-Pool (bei [headset]) oder den normalen Pool; lädt bei Bedarf nach. */
    fun play(rawRes: Int, vol: Float = 1f, headset: Boolean = false, rate: Float = 1f) {
        // SoundPool volumes run from 0 to 1, so out-of-range values are clamped instead of passed
        // on.
        val v = vol.coerceIn(0f, 1f)
        val pool = if (headset) voice else normal
        val map = if (headset) voiceIds else normalIds
        // A first play without an earlier load starts an asynchronous load, so that call may stay
        // silent until the sample is ready.
        val id = map.getOrPut(rawRes) { pool.load(ctx, rawRes, 1) }
        pool.play(id, v, v, 1, 0, rate)
    }

    /**
     * After this call neither pool can play again, and the ids kept in both maps no longer refer
     * to anything.
     */
    fun release() {
        normal.release(); voice.release()
    }
}
