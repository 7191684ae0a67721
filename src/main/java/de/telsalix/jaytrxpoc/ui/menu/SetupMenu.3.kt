package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.ui.Theme.MATCH
import de.telsalix.jaytrxpoc.ui.Theme.WRAP
import de.telsalix.jaytrxpoc.ui.Theme.col
import de.telsalix.jaytrxpoc.ui.Theme.isTouch
import de.telsalix.jaytrxpoc.ui.Theme.lp
import de.telsalix.jaytrxpoc.ui.Theme.px
import de.telsalix.jaytrxpoc.ui.Theme.rounded
import de.telsalix.jaytrxpoc.ui.Theme.row
import de.telsalix.jaytrxpoc.ui.Theme.tv
import de.telsalix.jaytrxpoc.ui.widgets.ToggleSwitch
import kotlin.collections.ArrayDeque
import kotlin.collections.getOrNull

class SetupMenu(context: Context) : LinearLayout(context) {

    private val rowsBox: LinearLayout = col(context).also { addView(it, lp(MATCH, WRAP)) }
    private val scroll: ScrollView = ScrollView(context).also {
        it.isVerticalScrollBarEnabled = false
        addView(it, lp(MATCH, MATCH))
    }

    /** Index stack of the selected row, one entry per level. */
    private val selStack = ArrayDeque<Int>()

    /** The current level's items, parallel to the rows drawn in [rowsBox]. */
    private var currentItems: List<MenuItem> = emptyList()

    /** A large inline stepper button sized for a touch finger (menu rows). */
    private fun bigBtn(sym: String, onTap: () -> Unit): View =
            tv(context, sym, 16, 0xFF8FD0F8.toInt(), true, Gravity.CENTER).apply {
                setPadding(0, px(4), 0, px(4))
                minHeight = px(30)
                background = rounded(0xFF060809.toInt(), 0xFF223040.toInt(), 7)
                isClickable = true
                setOnClickListener { onTap() }
            }

    /** A small muted caption line for a framed value field. */
    private fun ffLabel(text: String): TextView =
            tv(context, text, 11, 0xFF8FA9B6.toInt()).apply {
                maxLines = 1
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }

    /** A single-line bright row label. */
    private fun mainLabel(text: String): TextView =
            tv(context, text, 13, 0xFFE2ECF0.toInt()).apply {
                maxLines = 1
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }

    /** A two-line-able row label, for rows carrying a small description line. */
    private fun toggleLabel(text: String): TextView =
            tv(context, text, 13, 0xFFE2ECF0.toInt()).apply {
                // Without isSingleLine the label may wrap onto a second line before ellipsizing.
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }

    /** The dim `›` arrow for rows that open a picker or submenu. */
    private fun chevron(): TextView =
            tv(context, "›", 15, 0xFF8FA9B6.toInt()).apply { setPadding(px(6), 0, 0, 0) }

    /** Builds the touch-layout view for a menu row. */
    private fun rowViewTouch(item: MenuItem, index: Int): View {
        /** Remember this row as the selection on a tap. */
        fun mark(i: Int) { if (selStack.isNotEmpty()) selStack[selStack.size - 1] = i }

        // Block rows are plain text with no click listener, so they can never be selected.
        if (item.block) {
            return tv(context, item.label, item.blockSize, 0xFFE2ECF0.toInt()).apply {
                setPadding(px(12), px(8), px(12), px(8))
                setLineSpacing(0f, 1.2f)
                maxLines = item.blockLines
            }
        }
        return col(context).apply {
            background = rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 11)
            setPadding(px(12), px(9), px(12), px(9))
            // The order of these branches sets precedence: a switch wins over stepper, stacked and
            // value layouts, and a stepper wins over stacked.
            when {
                item.switchState != null -> {
                    addView(row(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(col(context).apply {
                            addView(toggleLabel(item.label), lp(MATCH, WRAP))
                            if (item.value.isNotEmpty()) {
                                addView(
                                    tv(context, item.value, 10, 0xFF8FA9B6.toInt()).apply { setPadding(0, px(1), 0, 0) },
                                    lp(MATCH, WRAP),
                                )
                            }
                        }, lp(0, WRAP, 1f))
                        addView(ToggleSwitch(getContext()).apply { setOn(item.switchState) },
                            lp(WRAP, WRAP).apply { marginStart = px(8) })
                    }, lp(MATCH, WRAP))
                    isClickable = true
                    // The selection is recorded before onSelect runs, and render() follows the
                    // callback.
                    setOnClickListener { mark(index); item.onSelect(); render() }
                }
                item.stepper -> {
                    // The value keeps its own colour, bold and right-aligned.
                    addView(row(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        // Weight 1 with zero width lets the label take the remaining space,
                        // pushing the value to the end.
                        addView(mainLabel(item.label), lp(0, WRAP, 1f))
                        addView(
                            tv(context, item.value, 14, item.valueColor, true, Gravity.END),
                            lp(WRAP, WRAP).apply { marginStart = px(8) },
                        )
                    }, lp(MATCH, WRAP))
                    addView(row(context).apply {
                        setPadding(0, px(7), 0, 0)
                        // Both buttons run the same item.onSelect().
                        addView(bigBtn("−") { mark(index); item.onSelect(); render() }, lp(0, WRAP, 1f))
                        addView(View(getContext()), lp(px(8), WRAP))   // gap
                        addView(bigBtn("+") { mark(index); item.onSelect(); render() }, lp(0, WRAP, 1f))
                    }, lp(MATCH, WRAP))
                }
                item.stacked -> {
                    addView(col(context).apply {
                        addView(mainLabel(item.label), lp(MATCH, WRAP))
                        if (item.value.isNotEmpty()) {
                            addView(
                                tv(context, item.value, 10, item.valueColor).apply { setPadding(0, px(1), 0, 0) },
                                lp(MATCH, WRAP),
                            )
                        }
                    }, lp(MATCH, WRAP))
                    // Non-selectable stacked rows get no click handling and stay inert.
                    if (item.selectable) {
                        isClickable = true
                        setOnClickListener { mark(index); item.onSelect(); render() }
                    }
                }
                // Rows with an empty value fall through to the plain label row below.
                item.value.isNotEmpty() -> {
                    addView(ffLabel(item.label), lp(MATCH, WRAP))
                    addView(row(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, px(2), 0, 0)
                        addView(tv(context, item.value, 14, item.valueColor).apply {
                            // A field renders as crisp one-line text; a plain value
                            // or help line wraps across the panel width.
                            if (item.selectable) {
                                maxLines = 1
                                isSingleLine = true
                                ellipsize = TextUtils.TruncateAt.END
                            } else {
                                // Non-selectable values wrap to at most six lines instead of
                                // ellipsizing.
                                maxLines = 6
                                setLineSpacing(0f, 1.1f)
                            }
                        }, lp(0, WRAP, 1f))
                        if (item.selectable) addView(chevron(), lp(WRAP, WRAP))
                    }, lp(MATCH, WRAP))
                    if (item.selectable) {
                        isClickable = true
                        setOnClickListener { mark(index); item.onSelect(); render() }
                    }
                }
                else -> {
                    addView(row(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(mainLabel(item.label), lp(0, WRAP, 1f))
                        if (item.selectable) addView(chevron(), lp(WRAP, WRAP))
                    }, lp(MATCH, WRAP))
                    if (item.selectable) {
                        isClickable = true
                        setOnClickListener { mark(index); item.onSelect(); render() }
                    }
                }
            }
        }
    }

    /** Reflect [selStack] onto the row backgrounds (the card highlight) and
     *  scroll the selected row fully into view. Only on keyed-focus devices;
     *  touch has no persistent selection. */
    private fun highlight() {
        // On touch devices this returns before reading selStack, so the stack may be empty there
        // without harm.
        if (isTouch()) return
        // Throws if selStack is empty, so every keyed-focus caller must have pushed a level first.
        val sel = selStack.last()
        for (i in 0 until rowsBox.childCount) {
            val sub = rowsBox.getChildAt(i)
            // getOrNull treats a row with no matching item as unframed instead of throwing.
            val framed = currentItems.getOrNull(i)?.framed == true
            sub.background = when {
                // The selection highlight wins over the framed card style, so a selected framed
                // row shows only the highlight.
                i == sel -> rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 6)
                framed -> rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 6)
                else -> null
            }
        }
        // getChildAt returns null when sel is outside the drawn rows, which skips the scroll.
        val target = rowsBox.getChildAt(sel) ?: return
        // Posted so top, bottom and height are read after layout has placed the rows.
        scroll.post {
            val top = target.top
            val bottom = target.bottom
            val sy = scroll.scrollY
            val vh = scroll.height
            when {
                // This scrolls the least needed. With scrollY 0 and height 800, a row spanning 900
                // to 1000 scrolls to 200 so its bottom meets the viewport edge. A row already
                // fully visible causes no scroll.
                top < sy -> scroll.smoothScrollTo(0, top)
                bottom > sy + vh -> scroll.smoothScrollTo(0, bottom - vh)
            }
        }
    }
}
