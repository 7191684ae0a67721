/*
 * Runs the radio client as a started foreground service. Each start posts the status notification,
 * takes the wake and Wi-Fi locks and the call-state listener if not yet held, logs a diagnostics
 * line and starts AprsSession. Call state flows into RadioSession.phoneCallActive, which mutes the
 * controller and DMR while a call is not idle. The companion's static text and instance reference
 * let setInfo redraw the notification while the service lives. Removing the task tears the session
 * down and stops the service, and onDestroy releases all three locks and the listener.
 */
package de.telsalix.jaytrxpoc

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * Vordergrunddienst des Funk-Clients: hält CPU und WLAN wach, startet die
 * APRS-Sitzung und zeigt die Statusbenachrichtigung.
 */
class RadioService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    private var wifiLockLl: WifiManager.WifiLock? = null

    // Telefonanruf (READ_PHONE_STATE): Funk stumm und kein Senden, solange nicht aufgelegt ist
    @Suppress("DEPRECATION") private var phone: PhoneStateListener? = null

    @SuppressLint("WifiManagerLeak", "WakelockTimeout")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        val n = buildNotification()
        // Ab Android 10 mit Dienst-Typ starten; ab Android 11 zusätzlich Mikrofon,
        // damit Senden bei dunklem Display nicht stumm bleibt.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            // API 30 and later ask for microphone, location and media playback, API 29 for
            // location and media playback, and below 29 no type is passed.
            val type = if (android.os.Build.VERSION.SDK_INT >= 30)
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            else android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            try {
                // If the system rejects the combined type, the call is retried with media playback
                // alone so the service still reaches the foreground.
                startForeground(NOTIF_ID, n, type)
            } catch (e: Exception) {
                // Typ verweigert -> nur Medienwiedergabe
                DebugLog.log("Dienst OHNE Mikrofon-Typ gestartet (${e.javaClass.simpleName}: ${e.message}) — Senden bei dunklem Display bleibt womoeglich stumm")
                startForeground(NOTIF_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            }
        } else startForeground(NOTIF_ID, n)
        // CPU wach halten -> MQTT-Socket bleibt bei dunklem Display am Leben
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // The lock is not reference-counted, so the single release in onDestroy frees it
            // however often acquire ran; the null check keeps later start commands from taking a
            // second lock.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jaytrx:radio").apply {
                setReferenceCounted(false); acquire()
            }
        }
        // WLAN wach halten, auch bei dunklem Display
        if (wifiLock == null) {
            try {
                val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                // If creation throws, wifiLock stays null and the next start command tries again.
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "jaytrx:wifi").apply {
                    setReferenceCounted(false); acquire()
                }
                // ab Android 10 zusätzlich ein Low-Latency-Lock
                if (android.os.Build.VERSION.SDK_INT >= 29 && wifiLockLl == null) {
                    wifiLockLl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "jaytrx:wifi-ll").apply {
                        setReferenceCounted(false); acquire()
                    }
                }
            } catch (_: Exception) {}
        }
        // Diagnostik einmal pro Dienst-Start: Wake-/Wifi-Lock, RSSI, Akku-Optimierung
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            val rssi = try {
                val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION") wm.connectionInfo.rssi
            } catch (_: Exception) { 0 }
            val ignoring = pm.isIgnoringBatteryOptimizations(packageName)
            DebugLog.log("Service start: wake=${wakeLock?.isHeld} wifi=${wifiLock?.isHeld} wifiLL=${wifiLockLl?.isHeld} rssi=${rssi}dBm battOptIgnored=$ignoring")
        } catch (_: Exception) {}
        @Suppress("DEPRECATION") if (phone == null) try {
            val l = object : PhoneStateListener() {
                // Ringing and off-hook both count as a call; only CALL_STATE_IDLE clears it, and
                // the setter forwards the value to the controller and DMR.
                override fun onCallStateChanged(s: Int, n: String?) { RadioSession.phoneCallActive = s != TelephonyManager.CALL_STATE_IDLE }
            }
            (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).listen(l, PhoneStateListener.LISTEN_CALL_STATE)
            // phone is set only after listen succeeds, so a failure leaves it null and the next
            // start command retries.
            phone = l
        } catch (e: Exception) { DebugLog.log("Telefonstatus nicht lesbar (${e.message})") }
        // Called on every start command, not only the first.
        AprsSession.start(this)
        // The system does not restart the service on its own after killing the process.
        return START_NOT_STICKY
    }

    // Nutzer schickt die App aus den "zuletzt verwendet" weg -> Funk beenden
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Set before disconnecting, so the flag is already true while the controller shuts down.
        RadioSession.closing = true
        DebugLog.log("Service onTaskRemoved -> closing=true, stopSelf")
        AprsSession.stop()
        RadioSession.controller?.disconnect()
        // With controller null, later call-state changes reach only the flag and DMR.
        RadioSession.controller = null
        // stopSelf leads to onDestroy, which releases the locks and calls AprsSession.stop a
        // second time.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        instance = null
        AprsSession.stop()
        @Suppress("DEPRECATION") phone?.let { (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).listen(it, PhoneStateListener.LISTEN_NONE) }
        phone = null
        // Each release has its own try, so one failure does not keep the other locks held.
        try { wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        try { wifiLock?.release() } catch (_: Exception) {}
        wifiLock = null
        try { wifiLockLl?.release() } catch (_: Exception) {}
        wifiLockLl = null
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NotificationManager::class.java)!!
            // The channel is created only once, with low importance and no badge, so the ongoing
            // notification stays quiet.
            if (nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL, "Funk aktiv",
                    NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this).setPriority(Notification.PRIORITY_LOW)
        }
        // A blank status or sub falls back to the fixed title and text, as before the first
        // setInfo.
        return b.setContentTitle(if (status.isBlank()) "JaYTrXApp" else status)
            .setContentText(if (sub.isBlank()) "Funk läuft im Hintergrund" else sub)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true).setContentIntent(open).build()
    }

    override fun onBind(i: Intent?): IBinder? = null

    // Statusanzeige des Dienstes in der Benachrichtigungsleiste.
    // setInfo ist entduped und baut die Benachrichtigung nur bei echter Änderung neu.
    companion object {
        private const val CHANNEL = "jaytrx_radio"
        private const val NOTIF_ID = 42
        @Volatile private var instance: RadioService? = null
        /**
         * These are static, so text set by setInfo before the service starts is used in its first
         * notification and outlives service restarts.
         */
        @Volatile private var status = ""
        @Volatile private var sub = ""
        @Volatile private var lastShown = ""

        /**
         * Statuszeile der Dienstbenachrichtigung setzen (idempotent entduped).
         * Nur Anzeige; Wakelocks und Foreground bleiben beim Dienst.
         */
        fun setInfo(ctx: Context, title: String, text: String) {
            // Example: setInfo with "TG 9" and "RX" twice returns at the second key check without
            // posting; lastShown changes even with no instance, but onStartCommand's notification
            // still shows the stored text.
            val key = "$title|$text"
            if (key == lastShown) return
            lastShown = key; status = title; sub = text
            val s = instance ?: return   // kein Dienst (z. B. vorm Start) -> nichts tun
            try {
                val nm = ctx.getSystemService(NotificationManager::class.java)
                nm?.notify(NOTIF_ID, s.buildNotification())
            } catch (_: Exception) {}
        }

        fun start(ctx: Context) {
            val i = Intent(ctx, RadioService::class.java)
            // startForegroundService obliges the service to call startForeground soon, which
            // onStartCommand does right after building the notification.
            if (android.os.Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }
        fun stop(ctx: Context) { try { ctx.stopService(Intent(ctx, RadioService::class.java)) } catch (_: Exception) {} }
    }
}
