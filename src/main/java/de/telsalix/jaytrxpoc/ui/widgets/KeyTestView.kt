/*
 * Shows a full-screen diagnostic overlay that lists incoming key events and app broadcasts and
 * writes each to DebugLog without acting on them. The owner forwards events to onKey() and
 * onBroadcast(). Both update the large last-event display and push a line into a history of at
 * most 14 entries, newest first, via add(). onKey() also records back-key press times and returns
 * true once three presses fall within 1.5 s, leaving the closing to the caller. On touch devices a
 * "Fertig" button calls onClose.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.ui.Theme
import kotlin.collections.ArrayDeque

/**
 * Tastentest: zeigt alle ankommenden Tasten und App-Broadcasts an, ohne dass sie
 * hier etwas auslösen.
 *
 * Beenden: 3× Zurück in kurzer Zeit.
 */
class KeyTestView(ctx: Context) : FrameLayout(ctx) {

    var onClose: () -> Unit = {}

    private val lastTv = Theme.tv(ctx, "Taste drücken …", 18, 0xFFFFC21E.toInt(), bold = true, gravity = Gravity.CENTER)
    private val detailTv = Theme.tv(ctx, "", 11, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER)
    private val historyTv = Theme.tv(ctx, "", 10, 0xFFE2ECF0.toInt())
    private val history = ArrayDeque<String>()          // neueste vorne
    /**
     * Times in milliseconds of recent back-key presses, pruned on every back press.
     */
    private var backTimes = ArrayList<Long>()

    init {
        visibility = View.GONE
        setBackgroundColor(0xF5080C12.toInt())
        // Consumes touches so views behind the overlay receive none while the test runs.
        isClickable = true

        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Theme.px(10), Theme.px(10), Theme.px(10), Theme.px(10))
        }
        col.addView(
            Theme.tv(ctx, "⌨ TASTENTEST", 14, 0xFF3EE08A.toInt(), bold = true, gravity = Gravity.CENTER),
            Theme.lp(Theme.MATCH, Theme.WRAP)
        )
        col.addView(
            Theme.tv(ctx, "Tasten lösen hier nichts aus · alles steht im Debug-Log",
                9, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER),
            Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(2) }
        )
        col.addView(lastTv, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(10) })
        col.addView(detailTv, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(2) })

        historyTv.setPadding(0, Theme.px(8), 0, 0)
        // Weight 1 lets the history take all height left between the header and the footer lines.
        col.addView(historyTv, Theme.lp(Theme.MATCH, 0, 1f))

        if (Theme.isTouch()) {
            col.addView(
                Theme.tv(ctx, "Fertig", 14, 0xFFE2ECF0.toInt(), bold = true, gravity = Gravity.CENTER).apply {
                    background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 8)
                    setPadding(0, Theme.px(8), 0, Theme.px(8))
                    isClickable = true
                    setOnClickListener { onClose() }
                },
                Theme.lp(Theme.MATCH, Theme.WRAP)
            )
        }
        col.addView(
            Theme.tv(ctx, "Beenden: 3× schnell Zurück", 9, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER),
            Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) }
        )
        addView(col, LayoutParams(-1, -1))
    }

    fun open() {
        // Clearing backTimes stops back presses from an earlier session from counting toward the
        // exit series.
        history.clear(); historyTv.text = ""; backTimes.clear()
        lastTv.text = "Taste drücken …"; detailTv.text = ""
        visibility = View.VISIBLE
        bringToFront()
        DebugLog.log("Tastentest: Start")
    }

    fun close() {
        // Guard so closing an already hidden view does not log a second end entry.
        if (visibility != View.VISIBLE) return
        visibility = View.GONE
        DebugLog.log("Tastentest: Ende")
    }

    fun isOpen() = visibility == View.VISIBLE

    /**
     * Taste anzeigen. Gibt true zurück, wenn dreimal Zurück schnell hintereinander
     * kam (Beendenserie).
     */
    fun onKey(e: KeyEvent): Boolean {
        val down = e.action == KeyEvent.ACTION_DOWN
        // Auto-Wiederholungen nicht einzeln listen; nur die erste als „gehalten“ vermerken.
        if (down && e.repeatCount > 0) {
            if (e.repeatCount == 1) add("  … ${KeyEvent.keyCodeToString(e.keyCode)} gehalten")
            return false
        }
        val name = KeyEvent.keyCodeToString(e.keyCode)
        // e.device can be null, in which case "?" is shown.
        val dev = e.device?.name ?: "?"
        val line = "${if (down) "↓" else "↑"} $name (kc=${e.keyCode}, sc=${e.scanCode})"
        DebugLog.log("Tastentest: $line · Gerät „$dev\" · source=0x${Integer.toHexString(e.source)}")
        // Key-up events are only logged and listed; the large display keeps showing the last
        // pressed key.
        if (down) {
            lastTv.text = "$name\nkc=${e.keyCode}"
            detailTv.text = "Scancode ${e.scanCode} · $dev"
        }
        add(line)
        // 3× Zurück innerhalb von 1,5 s → true (Test beenden).
        if (down && e.keyCode == KeyEvent.KEYCODE_BACK) {
            val now = System.currentTimeMillis()
            // Example: presses at 0, 700 and 1400 ms keep all three times and return true, while
            // presses at 0, 900 and 1600 drop the first one and return false. The list is not
            // cleared on true, so a fourth quick press returns true again.
            backTimes.add(now); backTimes.removeAll { now - it > 1500 }
            if (backTimes.size >= 3) return true
        }
        return false
    }

    /** Einen App-Broadcast mit seinen Extras anzeigen. */
    fun onBroadcast(action: String, extras: String) {
        DebugLog.log("Tastentest: Broadcast $action $extras")
        lastTv.text = "Broadcast"
        // Caps the detail line at 120 characters.
        detailTv.text = "$action $extras".take(120)
        // Only the part after the last dot is listed, so "x.y.Z" appears as "Z".
        add("✉ ${action.substringAfterLast('.')} $extras")
    }

    private fun add(s: String) {
        history.addFirst(s)
        // Drops the oldest entries so at most 14 lines stay; the text is then rebuilt in full.
        while (history.size > 14) history.removeLast()
        historyTv.text = history.joinToString("\n")
    }
}
