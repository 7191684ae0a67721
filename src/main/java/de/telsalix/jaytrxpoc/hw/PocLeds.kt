/*
 * Drives one status LED through a path chosen once by init: a P50 notification whose light color
 * is a small code, DreamSystemLightsManager reached by reflection, or notifications on per-color
 * channels. show turns the tx/rx flags into level 1, 2 or 0, drops repeats of the current level
 * and then calls exactly one path. init must run first; without it show only logs. cur is updated
 * before the chosen path runs, so a later request for the same level is ignored even if the
 * earlier call threw.
 */
package de.telsalix.jaytrxpoc.hw

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import de.telsalix.jaytrxpoc.DebugLog
import java.lang.reflect.Method

/**
 * Status-LED: rot = senden, gruen = empfangen, sonst aus.
 *
 *  - P50: Benachrichtigung auf Kanal "device_led" mit Farbcode 1/2/0 als LED-Farbe.
 *  - sonst: DreamSystemLightsManager per Reflection (setColor/turnOffByPriority).
 *  - Rueckfall: Benachrichtigungs-LED mit eigenen Kanaelen fuer Senden/Empfang.
 */
object PocLeds {
    /**
     * Only widens supported; PNC460 still uses the ordinary notification path.
     */
    private val pnc460 = android.os.Build.MODEL.contains("PNC460", ignoreCase = true)

    private const val P50_LT = "device_led"

    private val p50Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * One shared Runnable instance, so p50Set can withdraw a pending cancel with removeCallbacks.
     */
    private val p50Cancel = Runnable { try { notifMgr?.cancel(NOTIF_P50) } catch (_: Throwable) {} }
    private var p50 = false

    // --- dreamLights ---
    private const val PRIO = 60

    /**
     * Opaque ARGB; toInt is needed because the literal is beyond the Int range.
     */
    private const val RED = 0xFFFF0000.toInt()
    private const val GREEN = 0xFF00FF00.toInt()

    private var mgr: Any? = null
    private var setColor: Method? = null
    private var turnOffByPriority: Method? = null
    /**
     * Set before any attempt, so a failed init is never repeated.
     */
    private var tried = false

    private var appCtx: Context? = null

    private var notifMgr: NotificationManager? = null

    private var cur = 0 // 0=aus, 1=senden, 2=empfangen

    /** true = die LED ist direkt (dreamLights) ansteuerbar. */
    val direct get() = mgr != null

    /**
     * supported counts the notification path only on PNC460, while available counts it on any
     * device.
     */
    val supported get() = mgr != null || p50 || (pnc460 && notifMgr != null)
    val available get() = mgr != null || notifMgr != null || p50

    @Volatile
    var testing = false
        private set

    /** 4 s rot, dann 4 s gruen, dann aus. */
    fun test() {
        // Timeline: 0 s level 1 (red), 4 s level 2 (green), 8 s off; other show calls in between
        // still change the LED.
        val h = Handler(Looper.getMainLooper())
        testing = true
        show(true, false)
        h.postDelayed({ show(false, true) }, 4000)
        h.postDelayed({ off(); testing = false }, 8000)
    }

    fun init(ctx: Context) {
        if (tried) return
        tried = true
        appCtx = ctx.applicationContext
        fun ch(id: String, name: String, color: Int): NotificationChannel =
            NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                // Lights on, no sound, vibration or badge, so the notification only drives the
                // LED.
                enableLights(true); lightColor = color; enableVibration(false); setSound(null, null); setShowBadge(false)
            }
        if (PocKeys.IS_P50) {
            try {
                // No channel is made here; p50Set creates its own when it is missing.
                notifMgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager; p50 = true
                DebugLog.log("LED: P50-Weg (Benachrichtigungs-LED mit Farbcode 1/2)")
            } catch (_: Throwable) { }
        } else try {
            // Throws on devices without this class, which leads to the notification fallback.
            val c = Class.forName("android.hardware.lights.DreamSystemLightsManager")
            mgr = c.getConstructor(Context::class.java).newInstance(ctx.applicationContext)
            setColor = c.getMethod("setColor", Int::class.java, Int::class.java)
            turnOffByPriority = c.getMethod("turnOffByPriority", Int::class.java)
            DebugLog.log("LED: dream_lights verfuegbar")
        } catch (t: Throwable) {
            // The constructor may succeed before getMethod fails, so mgr is cleared to keep direct
            // and supported from reporting a half-built path.
            mgr = null
            DebugLog.log("LED: kein dream_lights (${t.javaClass.simpleName}) — Rueckfall Benachrichtigungs-LED")
            // Fallback: Systembenachrichtigung mit der Geraete-LED.
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nm.createNotificationChannel(ch(CH_TX, "LED Senden", RED))
                    nm.createNotificationChannel(ch(CH_RX, "LED Empfang", GREEN))
                }
                notifMgr = nm
                // Removes a notification that may remain from an earlier run.
                nm.cancel(NOTIF_ID)
            } catch (_: Throwable) { notifMgr = null }
        }
    }

    // tx=rot, rx=gruen, nichts=aus.
    fun show(tx: Boolean, rx: Boolean) {
        // tx wins: show(true, true) gives level 1 (red).
        val level = if (tx) 1 else if (rx) 2 else 0
        if (level == cur) return
        cur = level
        if (p50) { try { p50Set(level) } catch (t: Throwable) { DebugLog.log("LED(P50): ${t.message}") }; return }
        val m = mgr
        if (m == null) {
            val nm = notifMgr
            if (nm == null) {
                DebugLog.log("LED(Notif): kein NotificationManager"); return
            }
            val ctx = appCtx ?: return
            try {
                if (level == 0) {
                    nm.cancel(NOTIF_ID)
                    DebugLog.log("LED(Notif): aus")
                    return
                }
                val tx = level == 1
                DebugLog.log("LED(Notif): ${if (tx) "rot" else "gruen"} setzen")
                // setLights(color, 1000, 0) means on 1000 ms, off 0 ms, so the light stays steady
                // while the ongoing notification is shown.
                val n = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Notification.Builder(ctx, if (tx) CH_TX else CH_RX) else Notification.Builder(ctx))
                    .setSmallIcon(android.R.drawable.presence_audio_online)
                    .setContentTitle(if (tx) "Senden" else "Empfang").setOngoing(true).setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setLights(if (tx) RED else GREEN, 1000, 0)
                    .setVisibility(Notification.VISIBILITY_SECRET).build()
                n.flags = n.flags or Notification.FLAG_SHOW_LIGHTS
                nm.notify(NOTIF_ID, n)
            } catch (t: Throwable) { DebugLog.log("LED(Notif): ${t.message}") }
            return
        }
        try {
            when (level) {
                // Setting and clearing both use PRIO, so turnOffByPriority targets the same
                // request.
                1 -> setColor?.invoke(m, PRIO, RED)
                2 -> setColor?.invoke(m, PRIO, GREEN)
                else -> turnOffByPriority?.invoke(m, PRIO)
            }
        } catch (t: Throwable) {
            // Method.invoke wraps errors in InvocationTargetException; its cause holds the message
            // from the manager.
            val message = t.cause?.message ?: t.message
            DebugLog.log("LED: Fehler $message")
        }
    }

    fun off() = show(false, false)

    // P50: der Farbcode (1=rot, 2=gruen, 0=aus) wird als LED-Farbe der Benachrichtigung gesetzt;
    // bei 0 wird die Benachrichtigung kurz danach entfernt.
    private fun p50Set(code: Int) {
        val m = notifMgr ?: return
        val ctx = appCtx ?: return
        // Without this, a cancel posted for an earlier code 0 would remove a newer red or green
        // notification 750 ms later.
        p50Handler.removeCallbacks(p50Cancel)
        // The channel is created once and then reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m.getNotificationChannel(P50_LT) == null) {
            val ch = NotificationChannel(P50_LT, "Status-LED", NotificationManager.IMPORTANCE_DEFAULT).apply {
                enableLights(true); setSound(null, null); enableVibration(false); setShowBadge(false); lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
            m.createNotificationChannel(ch)
        }
        val n = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, P50_LT) else Notification.Builder(ctx))
            .setSmallIcon(android.R.drawable.presence_audio_online).setContentTitle("Status-LED").setOngoing(true).setLocalOnly(true)
            .setVisibility(Notification.VISIBILITY_SECRET).setLights(code, if (code == 0) 999 else 1, 0).build()
        @Suppress("DEPRECATION") n.flags = n.flags or Notification.FLAG_SHOW_LIGHTS
        m.notify(NOTIF_P50, n)
        DebugLog.log("LED(P50): Code $code")
        // For code 0 the notification is posted first and removed 750 ms later by p50Cancel.
        if (code == 0) p50Handler.postDelayed(p50Cancel, 750)
    }

    /**
     * Separate IDs keep the P50 and fallback notifications from replacing each other.
     */
    private const val NOTIF_ID = 4711
    private const val NOTIF_P50 = 5501
    private const val CH_TX = "jaytrx_led_tx2"
    private const val CH_RX = "jaytrx_led_rx2"
}
