package de.telsalix.jaytrxpoc.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Andere Apps leiser stellen (Audio-Fokus GAIN_TRANSIENT_MAY_DUCK), solange gehalten.
 * acquire()/release() werden bei jeder Aenderung aufgerufen und sind daher idempotent.
 */
object AudioDuck {
    private var am: AudioManager? = null
    fun init(ctx: Context) { am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }

    private var request: AudioFocusRequest? = null

    /** Einstellung „Andere Apps leiser": aus = kein Fokus, ein gehaltener wird abgegeben. */
    @Volatile var enabled = true
        set(v) { field = v; if (!v) release() }

    @Synchronized fun acquire() {
        if (request != null || !enabled) return
        val a = am ?: return
        val r = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .build()
        if (a.requestAudioFocus(r) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) request = r
    }

    @Synchronized fun release() {
        val r = request ?: return
        request = null
        am?.abandonAudioFocusRequest(r)
    }
}
