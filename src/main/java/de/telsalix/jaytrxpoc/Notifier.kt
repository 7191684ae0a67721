package de.telsalix.jaytrxpoc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Mitteilungen an den Nutzer (von oben), z. B. für ein empfangenes SSTV-Bild.
 * Tippen öffnet die App.
 */
object Notifier {
    private const val CH_SSTV = "jaytrx_sstv"
    private const val NOTIF_SSTV = 43
    private const val CH_TALKER = "jaytrx_talker"
    private const val NOTIF_TALKER = 44
    private const val CH_PRIV = "jaytrx_privcall"
    private const val NOTIF_PRIV = 45
    private const val CH_CHAT = "jaytrx_chat"
    private const val NOTIF_CHAT = 46
    private const val CH_APRS = "jaytrx_aprs"
    private const val NOTIF_APRS = 47

    /** Ein SSTV/EasyPal-Bild von [call] in [mode] ist angekommen. */
    fun sstv(ctx: Context, call: String, mode: String) =
        post(ctx, CH_SSTV, "SSTV-Bilder", NOTIF_SSTV, "🖼 SSTV", "$call · $mode")

    /** Jemand spricht auf [tg] (App im Hintergrund, Einstellung "Jemand spricht"). */
    fun talker(ctx: Context, call: String, tg: Int) =
        post(ctx, CH_TALKER, "Sprecher", NOTIF_TALKER, "🎙 $call", "TG $tg")

    /** Einzelruf von [call] (Einstellung "Einzelruf"). */
    fun privCall(ctx: Context, call: String) =
        post(ctx, CH_PRIV, "Einzelruf", NOTIF_PRIV, "📞 Einzelruf", call)

    /** Privat-Chat-Nachricht von [from] (Einstellung "Privat-Chat"). */
    fun chat(ctx: Context, from: String, text: String) =
        post(ctx, CH_CHAT, "Privat-Chat", NOTIF_CHAT, "💬 $from", text)

    /** APRS-Nachricht von [from] (Einstellung "APRS-Nachricht"). */
    fun aprs(ctx: Context, from: String, text: String) =
        post(ctx, CH_APRS, "APRS-Nachrichten", NOTIF_APRS, "✉ APRS $from", text)

    private fun post(ctx: Context, channel: String, channelName: String, id: Int, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= 26) {
            // Kanal nur einmal anlegen; ein vorhandener behält die Einstellungen des Nutzers.
            if (nm.getNotificationChannel(channel) == null)
                nm.createNotificationChannel(NotificationChannel(channel, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(ctx, channel)
        } else @Suppress("DEPRECATION") Notification.Builder(ctx)
        nm.notify(id, b.setContentTitle(title).setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true)
            .setContentIntent(open).build())
    }
}
