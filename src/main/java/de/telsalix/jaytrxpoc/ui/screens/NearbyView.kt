/*
 * Shows a scrollable list of nearby repeaters in which one row is highlighted, and passes the
 * chosen repeater's talkgroup to onPick. setRows rebuilds one child view in rowsBox per entry.
 * moveSelection then changes selected, restyle repaints the row backgrounds and
 * ensureSelectedVisible scrolls to the selected row. The rows list, the selected index and the
 * order of rowsBox children must stay in step, because both restyle and ensureSelectedVisible look
 * up children by the selected index.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.data.Repeaters
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.Footer
import java.util.Locale

/**
 * Screen „In der Nähe": Liste der nächsten Repeater;
 * OK / Tap = Talkgroup des Repeaters übernehmen. Scrollt bei vielen
 * Treffern.
 */
class NearbyView(ctx: Context) : LinearLayout(ctx) {

    val footer = Footer(ctx)
    /** Wird mit der Talkgroup des gewählten Repeaters aufgerufen (Tap/OK). */
    var onPick: (Int) -> Unit = {}

    /**
     * Shows the number of rows; setRows updates both its text and its colour.
     */
    private val countTv = Theme.tv(ctx, "0", 13, -7362122, true, Gravity.END)
    private val rowsBox = Theme.col(ctx)
    /**
     * Descendant focus is blocked, so rows never take key focus; ensureSelectedVisible alone
     * decides the scroll position.
     */
    private val scroll = ScrollView(ctx).apply {
        isVerticalScrollBarEnabled = true
        overScrollMode = View.OVER_SCROLL_NEVER
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS // Scrollen nur über die Auswahl
    }
    private var rows: List<Repeaters.Near> = emptyList()
    /**
     * Index into rows and into the children of rowsBox; it stays within 0 to size-1, or is 0 when
     * the list is empty.
     */
    private var selected = 0

    init {
        orientation = VERTICAL
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        setBackgroundColor(-16381943)

        // Titelzeile: „IN DER NÄHE" … Anzahl
        addView(Theme.row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                Theme.tv(ctx, "IN DER NÄHE", 15, -12656502, true),
                Theme.lp(Theme.WRAP, Theme.WRAP)
            )
            addView(countTv, Theme.lp(0, Theme.WRAP, 1f))
        }, Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(View(ctx).apply { setBackgroundColor(-14536640) },
            Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(7) })

        // The same Theme.isTouch check decides in row() whether rows accept taps.
        val hint = if (Theme.isTouch()) "Tippen = TG wählen" else "OK = TG wählen"
        addView(Theme.tv(ctx, hint, 10, -7362122).apply {
            setPadding(Theme.px(2), Theme.px(4), 0, 0)
        }, Theme.lp(Theme.MATCH, Theme.WRAP))

        // A height of 0 with weight 1 gives the card the remaining space, so the ScrollView has a
        // bounded height and scrolls instead of growing.
        addView(Theme.col(ctx).apply {
            background = Theme.rounded(-16117739, -14536640, 8)
            setPadding(Theme.px(9), Theme.px(7), Theme.px(9), Theme.px(7))
            scroll.addView(rowsBox, Theme.lp(Theme.MATCH, Theme.WRAP))
            addView(scroll, Theme.lp(Theme.MATCH, 0, 1f))
        }, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(8) })

        addView(footer, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(8) })
    }

    /** Auswahl verschieben; die Liste scrollt mit. */
    fun moveSelection(delta: Int) {
        if (rows.isEmpty()) return
        // With 5 rows and selected at 3, a delta of +4 gives 7, which is clamped to 4; a delta of
        // -10 is clamped to 0.
        selected = (selected + delta).coerceIn(0, rows.size - 1)
        restyle()
        ensureSelectedVisible()
    }

    /** OK: Talkgroup des gewählten Repeaters übernehmen. */
    fun onOk() {
        // Does nothing when there is no row at the index or the talkgroup is 0 or below.
        rows.getOrNull(selected)?.r?.takeIf { it.tg > 0 }?.let { onPick(it.tg) }
    }

    /**
     * Also returns 0 when no row exists, the same value shown for a repeater without a talkgroup.
     */
    fun selectedTg(): Int = rows.getOrNull(selected)?.r?.tg ?: 0

    fun setRows(list: List<Repeaters.Near>) {
        rows = list
        // Clamps the selection when the list shrinks: selected 6 with a new list of 3 becomes 2,
        // and an empty list gives 0.
        if (selected >= rows.size) selected = (rows.size - 1).coerceAtLeast(0)
        countTv.text = rows.size.toString()
        countTv.setTextColor(if (rows.isNotEmpty()) -12656502 else -7362122)
        // Every row view is rebuilt, and row() sets the highlight by reading selected.
        rowsBox.removeAllViews()
        if (rows.isEmpty()) {
            // An empty list shows one of two messages, chosen by whether Repeaters itself reports
            // empty.
            val msg = if (Repeaters.isEmpty()) "Repeater werden geladen … (Internet?)"
            else "keine Position — GPS/APRS aktiv?"
            rowsBox.addView(Theme.tv(context, msg, 11, -7362122).apply {
                setPadding(0, Theme.px(6), 0, 0)
            })
        } else {
            // Only the last row is built without a divider line.
            rows.forEachIndexed { i, n -> rowsBox.addView(row(n, i, i == rows.size - 1)) }
        }
    }

    private fun restyle() {
        for (i in 0 until rowsBox.childCount) {
            // Changes only the backgrounds, so the row views are kept and not rebuilt.
            rowsBox.getChildAt(i)?.background = if (i == selected)
                Theme.rounded(-15584694, -12611640, 5) else null
        }
    }

    private fun ensureSelectedVisible() {
        val child = rowsBox.getChildAt(selected) ?: return
        // The check is posted so it runs after layout, when child.top and scroll.height are
        // current; a height of 0 means the view is not laid out yet.
        scroll.post {
            if (scroll.height == 0) return@post
            val top = scroll.scrollY
            val bottom = top + scroll.height
            when {
                // Example: with scrollY 200 and a height of 300, the visible range is 200 to 500.
                // A child with top 150 scrolls to 150 minus a 6px margin. A child with bottom 540
                // scrolls to 540 - 300 + 6px.
                child.top < top -> scroll.scrollTo(0, (child.top - Theme.px(6)).coerceAtLeast(0))
                child.bottom > bottom -> scroll.scrollTo(
                    0, child.bottom - scroll.height + Theme.px(6)
                )
            }
        }
    }

    private fun freqText(r: Repeaters.Rptr): String {
        // Uses tx first and falls back to rx; if neither is positive it returns blank, and row()
        // then leaves it out.
        val f = if (r.tx > 0.0) r.tx else r.rx
        return if (f > 0.0) String.format(Locale.US, "%.4f MHz", f) else ""
    }

    private fun row(n: Repeaters.Near, idx: Int, last: Boolean): View {
        val r = n.r
        val ctx = context
        return Theme.col(ctx).apply {
            if (idx == selected) background = Theme.rounded(-15584694, -12611640, 5)
            addView(Theme.row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Theme.px(6), Theme.px(5), Theme.px(6), Theme.px(5))
                addView(Theme.col(ctx).apply {
                    addView(
                        Theme.tv(ctx, r.call, 15, -2103060, true),
                        Theme.lp(Theme.WRAP, Theme.WRAP)
                    )
                    // Blank parts are filtered out before the join, so no separator is left
                    // dangling.
                    val sub = listOf(r.name, freqText(r)).filter { it.isNotBlank() }.joinToString(" · ")
                    if (sub.isNotBlank()) addView(
                        Theme.tv(ctx, sub, 10, -3151627),
                        Theme.lp(Theme.WRAP, Theme.WRAP)
                    )
                }, Theme.lp(0, Theme.WRAP, 1f))
                addView(Theme.col(ctx).apply {
                    gravity = Gravity.END
                    // Locale.US keeps a dot as the decimal separator: 123.4 gives "123 km" and
                    // 42.37 gives "42.4 km".
                    val km = if (n.km >= 100.0) String.format(Locale.US, "%.0f km", n.km)
                    else String.format(Locale.US, "%.1f km", n.km)
                    addView(
                        Theme.tv(ctx, km, 12, -7362122, true, Gravity.END),
                        Theme.lp(Theme.WRAP, Theme.WRAP)
                    )
                    // The TG label appears only for a positive talkgroup, the same rule that onOk
                    // applies.
                    if (r.tg > 0) addView(
                        Theme.tv(ctx, "TG ${r.tg}", 11, -12656502, true, Gravity.END),
                        Theme.lp(Theme.WRAP, Theme.WRAP)
                    )
                }, Theme.lp(Theme.WRAP, Theme.WRAP))
            }, Theme.lp(Theme.MATCH, Theme.WRAP))
            if (!last) addView(View(ctx).apply { setBackgroundColor(-15458778) },
                Theme.lp(Theme.MATCH, Theme.px(1)))
            if (Theme.isTouch()) {
                isClickable = true
                // idx stays valid because setRows rebuilds all rows whenever the list changes; a
                // tap selects and repaints the row but picks only when tg is above 0.
                setOnClickListener { selected = idx; restyle(); if (r.tg > 0) onPick(r.tg) }
            }
        }
    }
}
