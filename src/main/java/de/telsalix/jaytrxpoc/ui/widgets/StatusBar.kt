package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.telsalix.jaytrxpoc.ui.Theme

/** Einheitliche Statuszeile: Netz links, Uhr mittig, Info rechts. */
class StatusBar(ctx: Context) : LinearLayout(ctx) {
    private val net   = Theme.tv(ctx, "", 10, 0xFF8FA9B6.toInt(), true, Gravity.START or Gravity.CENTER_VERTICAL)
    private val clock = Theme.tv(ctx, "", 10, 0xFFCFE8F5.toInt(), true, Gravity.CENTER)
    // Rechts: Mute, APRS, GPS-Label und Akkustand/Ladeindikator; die Werte
    // kommen über [update].
    private val info  = Theme.tv(ctx, "", 10, 0xFF8FA9B6.toInt(), true, Gravity.END or Gravity.CENTER_VERTICAL)
    // Signalbalken wie Android: 4 Elemente, ansteigend, Grund-Grau + Stufenfarbe.
    private val bars = charArrayOf('▂', '▃', '▅', '▇')

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        listOf(net, clock, info).forEach {
            it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Width 0 with weight 1 on both sides splits the free space equally between net and info,
        // so the clock stays centred whatever their lengths.
        addView(net,   Theme.lp(0, Theme.WRAP, 1f))
        addView(clock, Theme.lp(Theme.WRAP, Theme.WRAP))
        addView(info,  Theme.lp(0, Theme.WRAP, 1f))
    }

    // setText() nur, wenn sich der angezeigte Text oder eine seiner Farben wirklich ändert.
    private fun setIfChanged(tv: TextView, v: CharSequence) {
        // Compares the characters and the colour spans, so a new signal level, GPS fix or APRS state
        // with the same characters is shown too.
        if (tv.text?.toString() != v.toString() || colours(tv.text) != colours(v)) tv.text = v
    }

    private fun colours(t: CharSequence?) = (t as? Spanned)?.let { s ->
        s.getSpans(0, s.length, ForegroundColorSpan::class.java).map { s.getSpanStart(it) to it.foregroundColor } }

    /**
     * @param netKind 1 = WLAN | 2 = Mobil | sonst offline
     * @param level 0..4 (−1 = unbekannt)
     * @param aprsState -1 = ausgeblendet | 1 = gelb | 2 = grün | sonst rot
     * @param gpsFix true = GPS-Position vorhanden (grün), sonst grau.
     * @param battPct 0..100 Akkustand.
     * @param charging true = Gerät lädt → grüner ⚡, sonst 🔋 nach Stufe.
     * `gpsFix`/`battPct`/`charging` haben absichtlich KEINE Defaults: jede
     * Aufrufstelle soll bewusst entscheiden.
     */
    fun update(netKind: Int, level: Int, clockHHmm: String, gpsLabel: String,
               gpsFix: Boolean, battPct: Int, charging: Boolean,
               aprsState: Int = -1, muted: Boolean = false) {
        // level is only used for WLAN and Mobil. Every other netKind shows the fixed red offline
        // text.
        val netText = when (netKind) {
            1    -> signalText(level, "WLAN")
            2    -> signalText(level, "Mobil")
            else -> SpannableStringBuilder("✕ offline").apply {
                setSpan(ForegroundColorSpan(0xFFE24B4A.toInt()), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        setIfChanged(net, netText)
        setIfChanged(clock, clockHHmm)
        // battPct is clamped before the colour thresholds are applied. For example, -5 is shown as
        // "0%" in red and 130 as "100%".
        setIfChanged(info, infoText(gpsLabel, gpsFix, battPct.coerceIn(0, 100), charging, aprsState, muted))
    }

    /**
     * Rechte Statuszeile: optional Mute-Symbol und APRS-Kennung „A“, dahinter
     * GPS-Label und Akkustand. Kompakt (10sp) wie die Signalbalken links.
     */
    private fun infoText(gpsLabel: String, gpsFix: Boolean, pct: Int,
                         charging: Boolean, aprsState: Int,
                         muted: Boolean): CharSequence {
        val s = SpannableStringBuilder()
        if (muted) {
            val start = s.length
            s.append("🔇 ")   // Audio-Ausgang gemutet
            s.setSpan(ForegroundColorSpan(0xFFE24B4A.toInt()), start, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Any negative aprsState hides the marker. 0 and values above 2 fall through to red.
        if (aprsState >= 0) {
            val start = s.length
            s.append("A ")   // nur das „A“ wird eingefärbt
            val color = when (aprsState) {
                1    -> 0xFFFFC21E.toInt()   // gelb
                2    -> 0xFF3EE08A.toInt()   // grün
                else -> 0xFFE24B4A.toInt()   // rot
            }
            // The span ends at start + 1, so it colours the "A" but not the trailing space.
            s.setSpan(ForegroundColorSpan(color), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // A blank label drops the whole GPS part, and gpsFix then has no visible effect.
        if (gpsLabel.isNotBlank()) {
            val start = s.length
            val gpsColor = if (gpsFix) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt()
            s.append("📍" + gpsLabel + " ")
            s.setSpan(ForegroundColorSpan(gpsColor), start, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val start = s.length
        val icon = if (charging) "⚡" else "🔋"
        s.append("$icon$pct%")
        // charging is checked first, so a charging device at 5 % shows green, not red.
        val color = when {
            charging  -> 0xFF3EE08A.toInt()             // lädt → grün
            // The bounds are inclusive: 10 % is red, 11–20 % yellow and 21 % grey.
            pct <= 10 -> 0xFFE24B4A.toInt()             // ≤10 % rot
            pct <= 20 -> 0xFFFFC21E.toInt()             // ≤20 % gelb
            else      -> 0xFF8FA9B6.toInt()             // sonst grau
        }
        s.setSpan(ForegroundColorSpan(color), start, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return s
    }

    /** Vier Balken in drei Farben + Verbindungsart, z. B. "▂▃▅▇ WLAN". */
    private fun signalText(level: Int, label: String): CharSequence {
        val s = SpannableStringBuilder()
        // A negative level shows the antenna symbol instead of the bars.
        if (level < 0) s.append("📶 ")
        else {
            // Levels above 4 show as 4. For example, level 2 gives two yellow bars followed by two
            // grey ones.
            val filled = level.coerceIn(0, 4)
            val color = when {
                filled <= 1 -> 0xFFE24B4A.toInt() // ≤1 = rot
                filled == 2 -> 0xFFFFC21E.toInt() // 2   = gelb
                else        -> 0xFF3EE08A.toInt() // ≥3  = grün
            }
            bars.forEachIndexed { i, ch ->
                val start = s.length
                s.append(ch)
                s.setSpan(ForegroundColorSpan(if (i < filled) color else 0xFF8FA9B6.toInt()),
                          start, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            s.append(" ")
        }
        val start = s.length
        s.append(label)
        s.setSpan(ForegroundColorSpan(0xFF8FA9B6.toInt()), start, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return s
    }
}
