/*
 * Switches call audio to a Bluetooth SCO headset and back. On SDK 31 and later, enable picks the
 * first SCO communication device; failing that, it uses the older startBluetoothSco path. disable
 * undoes both paths. Audio-manager errors are swallowed, so both flags change even when routing
 * fails, or when init never ran and no AudioManager exists.
 */
package de.telsalix.jaytrxpoc.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Bluetooth-Headset als Mikrofon/Hoerer ueber SCO. [active] gilt sofort nach [enable],
 * damit der Sendeweg gleich die Quelle 0 waehlt; den RX-Neustart veranlasst der Aufrufer.
 */
object BtSco {
    private var am: AudioManager? = null
    fun init(ctx: Context) { am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }

    /**
     * Mirrors RxPipeline.scoActive; only enable and disable write either flag.
     */
    @Volatile var active = false
        private set

    fun enable() {
        val a = am
        if (a != null) try {
            a.mode = AudioManager.MODE_IN_COMMUNICATION
            val dev = if (Build.VERSION.SDK_INT >= 31)
                a.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } else null
            if (dev != null) a.setCommunicationDevice(dev)
            else { @Suppress("DEPRECATION") a.startBluetoothSco(); @Suppress("DEPRECATION") a.isBluetoothScoOn = true }
        } catch (_: Exception) {}
        // Set after the routing attempt, so DmrAudioIo picks voice-communication output from now
        // on.
        RxPipeline.scoActive = true
        active = true
    }

    fun disable() {
        val a = am
        if (a != null) try {
            // clearCommunicationDevice exists only from SDK 31; the deprecated calls run on every
            // version.
            if (Build.VERSION.SDK_INT >= 31) a.clearCommunicationDevice()
            @Suppress("DEPRECATION") a.isBluetoothScoOn = false
            @Suppress("DEPRECATION") a.stopBluetoothSco()
            a.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
        RxPipeline.scoActive = false
        active = false
    }
}
