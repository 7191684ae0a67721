/*
 * Shows up to 50 talkers as a scrolling list, with a header that counts the active ones and a
 * footer below. setRows replaces the data, keeps the selection on the same talkgroup where it can,
 * and calls render, which rebuilds every row view from scratch. moveSelection changes the selected
 * index, renders again with the last known timestamp and then scrolls by hand. On touch devices,
 * tapping a row passes that row's talkgroup to onPick.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import de.telsalix.jaytrxpoc.data.LiveTalker
import de.telsalix.jaytrxpoc.ui.Format
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.Footer

/** Live-Monitor: zuletzt oder gerade sprechende Talkgruppen (höchstens 50). */
class LiveMonitorView(ctx: Context) : LinearLayout(ctx) {

    /**
     * setRows overwrites this text with the number of active entries in the whole incoming list,
     * including any beyond the first 50.
     */
    private val activeCount = Theme.tv(ctx, "● 0 aktiv", 13, 0xFF3EE08A.toInt(), true,
        android.view.Gravity.END)
    private val rowsBox = Theme.col(ctx)
    private val scroll = ScrollView(ctx).apply {
        isVerticalScrollBarEnabled = true
        overScrollMode = OVER_SCROLL_NEVER
        // Die ScrollView nimmt keinen Fokus; gescrollt wird manuell über moveSelection.
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }
    val footer = Footer(ctx)

    /**
     * Holds at most 50 entries; selected is an index into this list.
     */
    private var rows: List<LiveTalker> = emptyList()
    var selected: Int = 0
        private set
    /**
     * Timestamp of the last render; moveSelection reuses it so elapsed times stay the same as
     * those from the last data update.
     */
    private var lastNow: Long = 0L

    /**
     * Called with the talkgroup number of the tapped row, not with its index.
     */
    var onPick: (Int) -> Unit = {}

    init {
        orientation = VERTICAL
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        setBackgroundColor(0xFF060809.toInt())

        addView(Theme.row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Theme.tv(ctx, "LIVE-MONITOR", 15, 0xFF7FC4F5.toInt(), true),
                Theme.lp(Theme.WRAP, Theme.WRAP))
            addView(activeCount, Theme.lp(0, Theme.WRAP, 1f))
        }, Theme.lp(Theme.MATCH, Theme.WRAP))

        addView(View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) },
            Theme.lp(Theme.MATCH, Theme.px(1))
                .apply { topMargin = Theme.px(7) })

        scroll.addView(rowsBox, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(scroll, Theme.lp(Theme.MATCH, 0, 1f).apply {
            topMargin = Theme.px(7)
        })

        addView(footer, Theme.lp(Theme.MATCH, Theme.WRAP)
            .apply { topMargin = Theme.px(8) })
    }

    /**
     * Auswahl zyklisch verschieben und ins Sichtfeld scrollen. Die ScrollView
     * nimmt keinen Fokus, deshalb wird hier manuell gescrollt.
     */
    fun moveSelection(delta: Int) {
        if (rows.isEmpty()) return
        // Wraps around at both ends: with 5 rows, selected 4 and delta 1 give (4+1+5)%5 = 0, and
        // selected 0 and delta -1 give 4.
        selected = (selected + delta + rows.size) % rows.size
        render(lastNow)
        scrollToSelected()
    }

    private fun scrollToSelected() {
        // Returns null when the index has no row view, for example before the first render.
        val row = rowsBox.getChildAt(selected) ?: return
        // Deferred with post so that the row's top is read after the freshly rebuilt rows have
        // been laid out.
        scroll.post {
            // Leaves a margin of Theme.px(30) above the row; for rows near the top it is clamped
            // to 0.
            val y = (row.top - Theme.px(30)).coerceAtLeast(0)
            scroll.scrollTo(0, y)
        }
    }

    /** Talkgruppe der markierten Zeile, 0 wenn keine markiert ist. */
    fun selectedTg(): Int = rows.getOrNull(selected)?.tg ?: 0

    fun setRows(list: List<LiveTalker>, now: Long) {
        // Remembers the talkgroup of the old selection; 0 means there was none.
        val tgSel = rows.getOrNull(selected)?.tg ?: 0
        rows = list.take(50)
        // If that talkgroup is still in the new list, the selection follows it to its new index;
        // otherwise the old index is kept.
        if (tgSel > 0) rows.indexOfFirst { it.tg == tgSel }.takeIf { it >= 0 }?.let { selected = it }
        // Clamps the index to the shorter list; an empty list gives 0.
        if (selected >= rows.size) selected = (rows.size - 1).coerceAtLeast(0)
        activeCount.text = "● ${list.count { it.active }} aktiv"
        render(now)
    }

    private fun render(now: Long) {
        lastNow = now
        // Every render discards and recreates all row views.
        rowsBox.removeAllViews()
        rows.forEachIndexed { i, t ->
            rowsBox.addView(row(t, i == selected, now),
                Theme.lp(Theme.MATCH, Theme.WRAP).apply {
                    if (i > 0) topMargin = Theme.px(3)
                })
        }
    }

    private fun row(t: LiveTalker, isSel: Boolean, now: Long): View {
        return Theme.row(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Theme.px(8), Theme.px(5), Theme.px(8), Theme.px(5))
            // The selected style wins over the active style.
            background = when {
                isSel -> Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 5)
                t.active -> Theme.rounded(0xFF0C1A12.toInt(), 0xFF2F8F52.toInt(), 5)
                else -> Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 5)
            }
            // Inactive rows that are not selected are dimmed.
            if (!t.active && !isSel) alpha = 0.55f
            addView(Theme.tv(context, "TG ${t.tg}", 16, if (t.active || isSel) 0xFFFFC21E.toInt() else 0xFFB89530.toInt(), true),
                Theme.lp(Theme.WRAP, Theme.WRAP))
            val right = Theme.row(context).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.END }
            right.addView(Theme.tv(context, t.call, 13, if (t.active || isSel) 0xFFFFFFFF.toInt() else 0xFF9FB4C0.toInt(), true), Theme.lp(Theme.WRAP, Theme.WRAP))
            // Only active rows show their speaking time, now minus startedAt, formatted by
            // Format.speak.
            if (t.active) right.addView(
                Theme.tv(context, Format.speak(now - t.startedAt), 12, 0xFF3EE08A.toInt(), true).apply {
                    setPadding(Theme.px(6), 0, 0, 0)
                }, Theme.lp(Theme.WRAP, Theme.WRAP))
            addView(right, Theme.lp(0, Theme.WRAP, 1f))
            // Without touch, rows are not clickable, and selection happens only through
            // moveSelection.
            if (Theme.isTouch()) {   // Klick wählt die TG
                isClickable = true
                setOnClickListener { onPick(t.tg) }
            }
        }
    }
}
