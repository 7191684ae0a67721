/*
 * Keeps an AudioManager captured by init and lets find return the first input device whose type is
 * a USB type, so init must run first; before it, find returns null.
 */
package de.telsalix.jaytrxpoc.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Findet ein angeschlossenes USB-Mikrofon ueber den AudioManager.
 */
object UsbMic {
    private var am: AudioManager? = null
    fun init(ctx: Context) { am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }

    /** Sucht ein USB-Audio-Eingabegeraet (USB_DEVICE / USB_HEADSET / USB_ACCESSORY). */
    fun find(): AudioDeviceInfo? {
        val a = am ?: return null
        return try {
            // TYPE_USB_ACCESSORY is only matched on API 26 and above, and any exception while
            // listing devices also makes find return null.
            a.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull {
                it.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                (Build.VERSION.SDK_INT >= 26 && it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY)
            }
        } catch (_: Exception) { null }
    }
}
