package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.ToggleSwitch

// This file shows part 2 of 11 of the SetupMenu class. It covers resuming the menu after a
// recreate, moving the selection, rendering the current page's rows and restoring the scroll.
// Used here, declared in other parts:
//   fun open()
//   private fun flushAprs()
//   fun closeMenu()
//   private fun rowViewTouch(item: MenuItem, index: Int): View
//   private fun highlight()
class SetupMenu(ctx: Context, private val host: MenuHost) : LinearLayout(ctx) {
    private var forceScrollTop = false
    private var revealSel = false            // one-time reveal of the selected row

    private val titleTv: TextView
    private val rowsBox: LinearLayout
    private val scroll: ScrollView

    private val pages = ArrayDeque<Page>()
    private val selStack = ArrayDeque<Int>() // selected row index per page level

    private var currentItems: List<MenuItem> = emptyList()

    companion object {
        @Volatile
        private var resume: Resume? = null

        private class Resume(
            val steps: List<Pair<Int, String>>,
            val titles: List<String>,
            val sel: Int
        )
    }

    /**
     * The saved state is cleared before replay, so a failed replay is not tried again on the next
     * call.
     */
    fun resumeAfterRecreate() {
        val r = resume ?: return
        resume = null
        open()
        // Replay the saved path: each step must open exactly one page with the saved title.
        var ok = true
        var depth = 0
        for ((idx, label) in r.steps) {
            depth++
            val item = currentItems.getOrNull(idx)
            if (item == null || item.label != label) { ok = false; break }
            val before = pages.size
            // The parent page remembers the opened row, as a real selection would.
            selStack[selStack.size - 1] = idx
            item.onSelect()
            if (pages.size == before + 1 && pages.last().title == r.titles.getOrNull(depth)) continue
            // A page with the wrong title is popped again, so the menu stays on the last page that
            // matched.
            if (pages.size > before) { pages.removeLast(); selStack.removeLast() }
            ok = false
            break
        }
        // A replayed onSelect may have closed the menu, so a hidden menu is not rendered.
        if (visibility != VISIBLE) return
        // The saved selection is applied only when the whole path matched; otherwise it would land
        // on a different page.
        if (ok) selStack[selStack.size - 1] = r.sel
        forceScrollTop = false
        revealSel = true
        render()
    }

    fun nav(dir: Int) {
        when (dir) {
            KeyEvent.KEYCODE_DPAD_UP -> moveSel(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> moveSel(+1)
            // Left/right change the item's value, so the page is rebuilt to show it.
            KeyEvent.KEYCODE_DPAD_LEFT -> currentItems.getOrNull(selStack.last())?.let { it.onLeft(); render() }
            KeyEvent.KEYCODE_DPAD_RIGHT -> currentItems.getOrNull(selStack.last())?.let { it.onRight(); render() }
        }
    }

    fun ok() { currentItems.getOrNull(selStack.last())?.let { it.onSelect(); render() } }

    fun back() {
        flushAprs()
        // Popping to the parent always shows it from the top; on the root page back closes the
        // menu.
        if (pages.size > 1) { pages.removeLast(); selStack.removeLast(); forceScrollTop = true; render() }
        else { closeMenu(); host.close() }
    }

    private fun moveSel(d: Int) {
        if (currentItems.isEmpty()) return
        flushAprs()
        // The index wraps in both directions. With 4 rows, 3+1 gives 0 and 0-1 gives 3.
        var i = selStack.last(); var tries = 0
        do { i = (i + d + currentItems.size) % currentItems.size; tries++ }
        // The tries bound ends the loop even when no row is selectable.
        while (!currentItems[i].selectable && tries <= currentItems.size)
        selStack[selStack.size - 1] = i
        highlight()
    }

    private fun push(p: Page) { pages.addLast(p); selStack.addLast(0); forceScrollTop = true; render() }

    private fun render() {
        val p = pages.last()
        titleTv.text = "‹  " + p.title
        // The offset is read before the rows are rebuilt.
        val resetScroll = forceScrollTop // new page -> top; rebuild of same page -> keep
        val savedScroll = if (resetScroll) 0 else scroll.scrollY
        currentItems = p.build()
        rowsBox.removeAllViews()
        // This clamps a stale index to the new row count: 7 with 5 rows gives 4. The
        // coerceAtLeast(0) keeps the range valid for an empty page, where coerceIn(0, -1) would
        // throw.
        var sel = selStack.last().coerceIn(0, (currentItems.size - 1).coerceAtLeast(0))
        if (currentItems.getOrNull(sel)?.selectable == false) {
            // This moves to the first selectable row; if there is none, the index is kept.
            currentItems.indexOfFirst { it.selectable }.let { if (it >= 0) sel = it }
        }
        selStack[selStack.size - 1] = sel
        currentItems.forEachIndexed { i, item ->
            val v = if (Theme.isTouch()) rowViewTouch(item, i) else rowView(item, i)
            rowsBox.addView(v, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(if (Theme.isTouch()) 5 else 2) })
        }
        highlight()
        restoreScroll(savedScroll)
    }

    /** Waits for the layout pass, then decides the scroll (view.height is 0 before it).
     *  The listener removes itself after the first call. */
    private fun restoreScroll(savedScroll: Int) {
        // The index is captured now, since the listener runs after a later layout pass.
        val sel = selStack.last()
        scroll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (scroll.viewTreeObserver.isAlive) {
                    scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                if (scroll.height == 0) return // not measured yet
                // Order of precedence: a new page goes to the top, then a one-time reveal, then
                // mode-specific restore.
                if (forceScrollTop) { forceScrollTop = false; scroll.scrollTo(0, 0); return }
                if (revealSel) {
                    revealSel = false
                    val child = rowsBox.getChildAt(sel) ?: return
                    // This puts the row a third of the way down. For example, top 600 and height
                    // 300 give 500, clamped to the scrollable range.
                    scroll.scrollTo(0, (child.top - scroll.height / 3)
                        .coerceIn(0, (rowsBox.height - scroll.height).coerceAtLeast(0)))
                    return
                }
                // Touch mode keeps the previous offset. Key mode scrolls only as far as needed to
                // keep the selected row visible, with a 6px margin.
                if (Theme.isTouch()) {
                    val max = (rowsBox.height - scroll.height).coerceAtLeast(0)
                    scroll.scrollTo(0, savedScroll.coerceIn(0, max))
                } else {
                    val child = rowsBox.getChildAt(sel) ?: return
                    val top = scroll.scrollY
                    val bottom = top + scroll.height
                    when {
                        child.top < top -> scroll.scrollTo(0, (child.top - Theme.px(6)).coerceAtLeast(0))
                        child.bottom > bottom -> scroll.scrollTo(0, child.bottom - scroll.height + Theme.px(6))
                    }
                }
            }
        })
    }

    private fun rowView(item: MenuItem, index: Int): View {
        if (item.block) return blockRow(item)
        if (item.stacked) return stackedRow(item, index)
        if (item.stepper) return stepperRowP50(item, index)

        val hp = Theme.px(if (item.framed) 10 else 9)
        val vp = Theme.px(if (item.framed) 5 else 7)
        val row = Theme.row(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(hp, vp, hp, vp) }
        val lab = Theme.tv(context, item.label, if (item.framed) 12 else 13, 0xFFE2ECF0.toInt(), false)
        // Toggle rows show a switch instead of the value.
        if (item.switchState != null) {
            lab.maxLines = 2
            lab.ellipsize = TextUtils.TruncateAt.END // long labels wrap, never overlap the switch
            // The label takes the remaining width, so the switch always keeps its natural size.
            row.addView(lab, Theme.lp(0, Theme.WRAP, 1f))
            row.addView(ToggleSwitch(context).apply { on = item.switchState }, Theme.lp(Theme.WRAP, Theme.WRAP))
        } else {
            row.addView(lab, Theme.lp(Theme.WRAP, Theme.WRAP))
            val valTv = Theme.tv(context, item.value, if (item.framed) 11 else 12, item.valueColor, true, Gravity.END)
            if (item.framed) valTv.maxLines = 1
            // The value fills the rest of the row and is right-aligned.
            row.addView(valTv, Theme.lp(0, Theme.WRAP, 1f))
        }
        if (Theme.isTouch() && item.selectable && !item.stepper) {
            row.isClickable = true
            row.setOnClickListener {
                // The selection is set before onSelect, so the handler and highlight see the
                // tapped row.
                selStack[selStack.size - 1] = index; highlight(); item.onSelect(); render()
            }
        }
        return row
    }

    /** P50 stepper: label on top, [‹ value ›] below. */
    private fun stepperRowP50(item: MenuItem, index: Int): View {
        val col = Theme.col(context).apply { setPadding(Theme.px(10), Theme.px(6), Theme.px(10), Theme.px(6)) }
        col.addView(Theme.tv(context, item.label, 13, 0xFFE2ECF0.toInt(), false), Theme.lp(Theme.MATCH, Theme.WRAP))
        val r = Theme.row(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, Theme.px(3), 0, 0) }
        // A tap on an arrow also selects this row, so the highlight follows it after render.
        r.addView(arrowBtn("‹") { selStack[selStack.size - 1] = index; item.onLeft(); render() }, Theme.lp(Theme.WRAP, Theme.WRAP))
        val v = Theme.tv(context, item.value, 14, item.valueColor, true, Gravity.CENTER)
        v.minWidth = Theme.px(58)
        r.addView(v, Theme.lp(Theme.WRAP, Theme.WRAP))
        r.addView(arrowBtn("›") { selStack[selStack.size - 1] = index; item.onRight(); render() }, Theme.lp(Theme.WRAP, Theme.WRAP))
        col.addView(r, Theme.lp(Theme.WRAP, Theme.WRAP))
        return col
    }

    private fun blockRow(item: MenuItem): View {
        val hp = Theme.px(10)
        return Theme.tv(context, item.label, item.blockSize, 0xFFE2ECF0.toInt()).apply {
            setPadding(hp, Theme.px(8), hp, Theme.px(8))
            setLineSpacing(0f, 1.15f); maxLines = item.blockLines
        }
    }

    /** Label on top, value below (selectable rows tap-able in touch mode). */
    private fun stackedRow(item: MenuItem, index: Int): View {
        val col = Theme.col(context).apply { setPadding(Theme.px(10), Theme.px(6), Theme.px(10), Theme.px(7)) }
        col.addView(Theme.tv(context, item.label, 13, 0xFFE2ECF0.toInt(), false), Theme.lp(Theme.MATCH, Theme.WRAP))
        if (item.value.isNotEmpty()) {
            col.addView(Theme.tv(context, item.value, 10, item.valueColor).apply { setPadding(0, Theme.px(2), 0, 0) },
                Theme.lp(Theme.MATCH, Theme.WRAP))
        }
        if (Theme.isTouch() && item.selectable) {
            col.isClickable = true
            col.setOnClickListener {
                selStack[selStack.size - 1] = index; highlight(); item.onSelect(); render()
            }
        }
        return col
    }

    private fun arrowBtn(sym: String, onTap: () -> Unit): View =
        Theme.tv(context, sym, 17, 0xFF8FD0F8.toInt(), true, Gravity.CENTER).apply {
            setPadding(Theme.px(14), Theme.px(3), Theme.px(14), Theme.px(3))
        }

}
