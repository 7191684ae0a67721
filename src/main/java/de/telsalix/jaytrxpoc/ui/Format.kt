package de.telsalix.jaytrxpoc.ui

import java.util.Calendar

/** Kompakte Text-Formatter für Display + Sprachausgabe. */
object Format {

    /** "M:SS" — Dauer aus Millisekunden. */
    fun speak(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        val m = s / 60
        val r = s % 60
        return String.format("%d:%02d", m, r)
    }

    /** "HH:MM" */
    fun clock(at: Long): String =
        Calendar.getInstance().apply { timeInMillis = at }.let {
            String.format("%02d:%02d", it.get(Calendar.HOUR_OF_DAY),
                it.get(Calendar.MINUTE))
        }

    /** "Mo 25.05." */
    fun dateShort(c: Calendar): String {
        val wd = arrayOf("So", "Mo", "Di", "Mi", "Do", "Fr", "Sa")
        return String.format("%s %02d.%02d.", wd[c.get(Calendar.DAY_OF_WEEK) - 1],
            c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1)
    }

    /** „jetzt" (< 20 s) sonst „HH:MM". */
    fun heardTime(at: Long, now: Long): String =
        if (now - at < 20_000) "jetzt" else clock(at)

    /** Zeit seit [stoppedAt]: "s" unter einer Minute,
     *  sonst "M:SS". */
    fun idleSince(stoppedAt: Long, now: Long): String {
        val s = ((now - stoppedAt) / 1000).coerceAtLeast(0)
        return if (s < 60) "${s}s" else String.format("%d:%02d", s / 60, s % 60)
    }

    /** "+14 dB" / "-3 dB" */
    fun db(v: Int): String = (if (v > 0) "+" else "") + "$v dB"
}
