/*
 * Shows the last-heard list as a full-screen scrollable card below a header with a title and the
 * own callsign. setEntries clears the list column and rebuilds up to MAX_ROWS rows. Each row is
 * built by row from a HeardEntry, using Tgdb to classify private-call groups and look up names,
 * and Format.heardTime for the time relative to the passed reference time. scrollRows moves the
 * ScrollView by a fixed pixel step and is meant to be called from outside, for example on key
 * input.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import de.telsalix.jaytrxpoc.data.HeardEntry
import de.telsalix.jaytrxpoc.data.Tgdb
import de.telsalix.jaytrxpoc.ui.Format
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.Theme.MATCH
import de.telsalix.jaytrxpoc.ui.Theme.WRAP
import de.telsalix.jaytrxpoc.ui.Theme.col
import de.telsalix.jaytrxpoc.ui.Theme.lp
import de.telsalix.jaytrxpoc.ui.Theme.px
import de.telsalix.jaytrxpoc.ui.Theme.tv
import de.telsalix.jaytrxpoc.ui.widgets.Footer

/**
 * Last-Heard as a scrollable full-screen list (max [MAX_ROWS] rows); the
 * first entry is highlighted.
 */
class LastheardView(ctx: Context) : LinearLayout(ctx) {
    companion object { private const val MAX_ROWS = 50 }

    private val ownCall = tv(ctx, "N0CALL", 15, 0xFFCFE8F5.toInt(), true, Gravity.END)
    private val listBox = col(ctx)
    /**
     * Disabling overscroll removes the edge glow and bounce when the list reaches either end.
     */
    private val scroll = ScrollView(ctx).apply { isVerticalScrollBarEnabled = true; overScrollMode = OVER_SCROLL_NEVER }

    val footer = Footer(ctx)

    /** Scroll the list by about one row. */
    fun scrollRows(down: Boolean) {
        // The step is a fixed estimate and is not measured from the rows. If the row layout
        // changes height, this value no longer matches one row.
        val step = px(52)   // ≈ one row height (2-line rows)
        scroll.smoothScrollBy(0, if (down) step else -step)
    }

    init {
        orientation = VERTICAL
        setPadding(px(12), px(9), px(12), px(9))
        setBackgroundColor(0xFF060809.toInt())

        // Header: title + own callsign.
        addView(Theme.row(ctx).apply {
            gravity = Gravity.TOP
            addView(col(ctx).apply {
                addView(tv(ctx, "LAST HEARD", 15, 0xFF7FC4F5.toInt(), true))
                addView(tv(ctx, "letzte Sprecher", 12, 0xFF8FA9B6.toInt(), true),
                    lp(WRAP, WRAP).apply { topMargin = px(3) })
            }, lp(WRAP, WRAP))
            addView(View(ctx), lp(0, 0, 1f))
            addView(ownCall, lp(WRAP, WRAP))
        }, lp(MATCH, WRAP))

        addView(View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) },
            lp(MATCH, px(1)).apply { topMargin = px(7) })

        // Scrollable list in a card — fills the remaining screen.
        addView(col(ctx).apply {
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 8)
            setPadding(px(9), px(7), px(9), px(7))
            // The list column wraps its content height inside the ScrollView, so it can grow
            // taller than the card, and the ScrollView itself takes the card's remaining height
            // through its weight.
            scroll.addView(listBox, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(scroll, lp(MATCH, 0, 1f))
        }, lp(MATCH, 0, 1f).apply { topMargin = px(8) })

        addView(footer, lp(MATCH, WRAP).apply { topMargin = px(8) })
    }

    fun setOwnCall(c: String) { ownCall.text = c }

    /** [now] is the reference time for the heard-time display. */
    fun setEntries(entries: List<HeardEntry>, now: Long) {
        listBox.removeAllViews()
        val show = entries.take(MAX_ROWS)
        // lastIndex is taken from the trimmed list, so with 80 entries the divider is dropped
        // under row 49, the 50th row, which is the last one drawn.
        show.forEachIndexed { i, e -> listBox.addView(row(e, i == 0, now, i == show.lastIndex)) }
    }

    private fun row(e: HeardEntry, hot: Boolean, now: Long, last: Boolean): View {
        // A group classed as a private call never shows a name. Otherwise the entry's own name is
        // used before the Tgdb lookup.
        val privCall = Tgdb.isPrivateCallTg(e.tg)
        val nm = when {
            privCall -> ""
            e.name.isNotBlank() -> e.name
            else -> Tgdb.nameOrEmpty(e.tg)
        }
        // DMR-Kennzeichnung: DMR-TG-Rufe bekommen den Hinweis „DMR",
        // TG 0 über DMR wird als Einzelruf angezeigt.
        val kind = when {
            // A private-call group heard over DMR does not match here. It falls through to the
            // else branch with an empty name and shows as "DMR TG n".
            privCall && !e.dmr -> "Privatcall"
            e.dmr && e.tg == 0 -> "DMR · Einzelruf"
            else -> {
                val dmrTag = if (e.dmr) "DMR " else ""
                // For example, name "X", dmr=true and tg=262 give "X · DMR TG 262". The same entry
                // without a name and without DMR gives "TG 262".
                if (nm.isNotBlank()) "$nm · ${dmrTag}TG ${e.tg}" else "${dmrTag}TG ${e.tg}"
            }
        }
        return col(context).apply {
            setPadding(0, px(5), 0, px(5))
            // Line 1: callsign · right-aligned heard-time.
            addView(Theme.row(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(context, e.call, 15, if (hot) 0xFFFFFFFF.toInt() else 0xFFDFE8EC.toInt(), true).apply {
                    // Weight 1 with a single line lets a long callsign take the spare width while
                    // the time keeps its natural size on the right.
                    maxLines = 1; isSingleLine = true
                }, lp(0, WRAP, 1f).apply { marginEnd = px(6) })
                addView(tv(context, Format.heardTime(e.at, now), 12,
                    if (hot) 0xFFCFE8F5.toInt() else 0xFF9FB4C0.toInt(), true, Gravity.END).apply {
                    maxLines = 1; isSingleLine = true
                }, lp(WRAP, WRAP))
            }, lp(MATCH, WRAP))
            // Line 2: group/origin (one line, ellipsized).
            addView(tv(context, kind, 11, 0xFF7D99A6.toInt()).apply {
                maxLines = 1; isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
            }, lp(MATCH, WRAP).apply { topMargin = px(2) })
        }.let { content ->
            col(context).apply {
                // The padded content is wrapped in an outer column so the divider sits below the 5
                // px padding rather than inside it.
                addView(content, lp(MATCH, WRAP))
                // Hairline divider (skip after the last row).
                if (!last) addView(View(context).apply { setBackgroundColor(0xFF141E26.toInt()) },
                    lp(MATCH, px(1)))
            }
        }
    }
}
