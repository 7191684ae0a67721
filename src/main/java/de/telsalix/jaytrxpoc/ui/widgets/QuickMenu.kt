/*
 * Modal pick list drawn over its parent: show() fills one row per Item and makes the frame
 * visible, nav() moves the highlight with wraparound, and ok() runs the selected Item's action.
 * Visibility is the open state; hide() is the only way back to GONE and calls onClosed once per
 * close. ok() hides before running the action, so the action can reopen the list or open something
 * else.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import de.telsalix.jaytrxpoc.ui.Theme

/**
 * Kleine Auswahl-Liste über allem: Titel plus Einträge. Tippen oder OK führt einen
 * Eintrag aus (die Liste schließt sich vorher), ZURÜCK schließt ohne Aktion.
 */
class QuickMenu(ctx: Context) : FrameLayout(ctx) {

    class Item(val label: String, val action: () -> Unit)

    var onClosed: () -> Unit = {}

    private val titleTv = Theme.tv(ctx, "", 13, 0xFFF0B429.toInt(), bold = true)
    private val rows = Theme.col(ctx)
    private var items: List<Item> = emptyList()
    private var sel = 0

    init {
        visibility = View.GONE
        setBackgroundColor(Theme.SCRIM)
        // Taps on the backdrop close the list.
        isClickable = true
        setOnClickListener { hide() }
        val box = Theme.col(ctx).apply {
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF3F8FC8.toInt(), 8)
            setPadding(Theme.px(10), Theme.px(8), Theme.px(10), Theme.px(8))
            // Swallows taps inside the box so they do not fall through to the backdrop and close
            // the list.
            isClickable = true
            addView(titleTv, Theme.lp(Theme.MATCH, Theme.WRAP))
            addView(rows, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(6) })
        }
        addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            .apply { setMargins(Theme.px(14), 0, Theme.px(14), 0) })
    }

    fun show(title: String, list: List<Item>) {
        items = list; sel = 0
        titleTv.text = title
        rows.removeAllViews()
        list.forEachIndexed { i, it ->
            rows.addView(Theme.tv(context, it.label, 14, 0xFFE2ECF0.toInt()).apply {
                setPadding(Theme.px(8), Theme.px(7), Theme.px(8), Theme.px(7))
                isClickable = true
                setOnClickListener { sel = i; ok() }
            }, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(2) })
        }
        highlight()
        visibility = View.VISIBLE
        bringToFront()
    }

    fun hide() {
        // Already hidden: returns early, so onClosed is not called twice.
        if (visibility != View.VISIBLE) return
        visibility = View.GONE
        onClosed()
    }

    fun isOpen() = visibility == View.VISIBLE

    /** DPAD hoch/runter (dir < 0 / > 0), läuft rundum. */
    fun nav(dir: Int): Boolean {
        if (items.isEmpty()) return false
        // Adding items.size keeps the left side non-negative for %: with 3 items, sel 0 and dir -1
        // give (0 - 1 + 3) % 3 = 2.
        sel = (sel + (if (dir < 0) -1 else 1) + items.size) % items.size
        highlight(); return true
    }

    fun ok() {
        // No row at sel, as with an empty list: nothing happens and the list stays open.
        val it = items.getOrNull(sel) ?: return
        hide()
        it.action()
    }

    private fun highlight() {
        for (i in 0 until rows.childCount) {
            val v = rows.getChildAt(i) as TextView
            v.background = if (i == sel) Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 6) else null
        }
    }
}
