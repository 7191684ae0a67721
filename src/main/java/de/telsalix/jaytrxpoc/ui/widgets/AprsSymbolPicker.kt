/*
 * A modal overlay for choosing an APRS symbol: it stays GONE until show() sets the table and the
 * starting code, rebuilds the grid and makes itself visible. build() makes one cell per entry of
 * AprsSymbols.codes, in rows of cols cells, and stores each cell in cells. paint() then restyles
 * the title, the name line and every cell from the current table and sel. Touch taps and the
 * nav()/ok() key path both change only sel and then call paint(). apply() hands (table, sel) to
 * onPick and hides the overlay.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.data.AprsSymbols
import de.telsalix.jaytrxpoc.ui.Theme

/**
 * APRS symbol picker: a grid of all symbol codes for the primary ('/') or
 * alternate ('\') table.
 *
 * Touch = buttons on the card; otherwise the grid is navigated by keys.
 */
class AprsSymbolPicker(ctx: Context) : FrameLayout(ctx) {

    /**
     * Only show() and hide() change this, and nav() returns false while it is false, so key events
     * pass through when the picker is closed.
     */
    var isOpen = false; private set
    /** Called with (table, code) of the picked symbol. */
    var onPick: (table: Char, code: Char) -> Unit = { _, _ -> }

    /**
     * Always '/' or '\\': show() maps any other value to '/', and toggleTable() flips between the
     * two.
     */
    private var table = '/'
    /**
     * show() accepts any char here; if it is not in AprsSymbols.codes, no cell is highlighted and
     * nav() starts from index 0.
     */
    private var sel   = '>'
    /**
     * build() uses cols for row breaks and nav() uses it as the up/down step, so both follow the
     * same grid layout.
     */
    private val cols  = if (Theme.isTouch()) 10 else 8
    /**
     * Cleared and refilled on every build(); a repeated code would overwrite its entry, so paint()
     * would only reach the last view for that code.
     */
    private val cells = HashMap<Char, TextView>()
    private val title    = Theme.tv(ctx, "", 13, 0xFFCFE8F5.toInt(), true, Gravity.CENTER)
    private val nameLine = Theme.tv(ctx, "", 12, 0xFFCFE8F5.toInt(), true, Gravity.CENTER)
    private val grid     = Theme.col(ctx)
    private val card     = Theme.col(ctx)

    init {
        visibility = View.GONE
        setBackgroundColor(0xCC000000.toInt())
        // Being clickable lets the dimmed backdrop take touches instead of the views beneath it.
        isClickable = true

        card.background = Theme.rounded(0xFF0A1115.toInt(), 0xFF2A3F4A.toInt(), 10)
        card.setPadding(Theme.px(8), Theme.px(8), Theme.px(8), Theme.px(8))
        card.addView(title, Theme.lp(Theme.MATCH, Theme.WRAP))
        card.addView(nameLine, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(2) })
        val sc = ScrollView(ctx).apply {
            isFillViewport = true
            addView(grid, FrameLayout.LayoutParams(Theme.MATCH, Theme.WRAP))
        }
        // Zero height with weight 1 makes the scroll area take whatever height is left, so the
        // title, buttons or hint always stay visible.
        card.addView(sc, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(6) })

        if (Theme.isTouch()) {
            val row = Theme.row(ctx).apply { gravity = Gravity.CENTER }
            row.addView(btn("Tafel wechseln") { toggleTable() },
                Theme.lp(0, Theme.WRAP, 1f).apply { marginEnd = Theme.px(4) })
            row.addView(btn("Übernehmen") { apply() },
                Theme.lp(0, Theme.WRAP, 1f).apply { marginEnd = Theme.px(4) })
            row.addView(btn("Abbrechen") { hide() }, Theme.lp(0, Theme.WRAP, 1f))
            card.addView(row, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(6) })
        } else {
            card.addView(Theme.tv(ctx, "OK übernehmen · BACK zurück · # Tafel", 11,
                0xFF8FA9B6.toInt(), gravity = Gravity.CENTER),
                Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(5) })
        }

        val m = Theme.px(if (Theme.isTouch()) 14 else 6)
        addView(card, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            leftMargin = m; rightMargin = m; topMargin = m; bottomMargin = m
        })
    }

    private fun btn(t: String, run: () -> Unit): TextView =
        Theme.tv(context, t, 12, 0xFF8FD0F8.toInt(), true, Gravity.CENTER).apply {
            background = Theme.rounded(0xFF0A1115.toInt(), 0xFF2A3F4A.toInt(), 6)
            setPadding(Theme.px(4), Theme.px(6), Theme.px(4), Theme.px(6))
            isClickable = true
            setOnClickListener { run() }
        }

    fun show(curTable: Char, curCode: Char) {
        table = if (curTable == '\\') '\\' else '/'
        sel   = curCode
        // The grid is built before the overlay becomes visible, so it never shows glyphs from the
        // previous table.
        build()
        visibility = View.VISIBLE
        bringToFront()
        isOpen = true
    }

    fun hide() { visibility = View.GONE; isOpen = false }

    fun switchTable() = toggleTable()

    /**
     * The whole grid is rebuilt because every glyph depends on the table; sel is kept.
     */
    private fun toggleTable() { table = if (table == '/') '\\' else '/'; build() }

    /**
     * The callback runs before hide(), while table and sel still hold the choice.
     */
    private fun apply() { onPick(table, sel); hide() }

    private fun build() {
        grid.removeAllViews(); cells.clear()
        var row: LinearLayout? = null
        AprsSymbols.codes.forEachIndexed { i, c ->
            if (i % cols == 0) {
                row = Theme.row(context).also {
                    grid.addView(it, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(2) })
                }
            }
            val g = AprsSymbols.glyph(table, c)
            val cell = Theme.tv(context, g, if (Theme.isTouch()) 17 else 13, 0xFFE2ECF0.toInt(), true, Gravity.CENTER).apply {
                setPadding(0, Theme.px(5), 0, Theme.px(5))
                isClickable = true
                setOnClickListener { sel = c; paint() }
            }
            cells[c] = cell
            // row is a var captured by the lambda, so it needs the safe call, though it is set on
            // the first pass (i = 0).
            row?.addView(cell, Theme.lp(0, Theme.WRAP, 1f).apply { marginEnd = Theme.px(2) })
        }
        paint()
    }

    private fun paint() {
        title.text = "APRS-Symbol · Tafel ${if (table == '/') "/" else "\\"}"
        nameLine.text = AprsSymbols.display(table, sel)
        cells.forEach { (c, v) ->
            val used = AprsSymbols.isDefined(table, c)
            when (c) {
                // The selected cell gets a filled background; any other cell is dimmed when the
                // code is not defined for the current table.
                sel  -> { v.setTextColor(0xFF04140A.toInt()); v.background = Theme.rounded(0xFF22C55E.toInt(), 0xFF22C55E.toInt(), 4) }
                else -> {
                    v.setTextColor(if (used) 0xFFE2ECF0.toInt() else 0xFF5A6A76.toInt())
                    v.background = null
                }
            }
        }
    }

    fun nav(direction: Int): Boolean {
        if (!isOpen) return false
        val codes = AprsSymbols.codes
        // indexOf gives -1 for an unknown sel, which is clamped to 0.
        var idx = codes.indexOf(sel).coerceAtLeast(0)
        idx = when (direction) {
            KeyEvent.KEYCODE_DPAD_UP    -> idx - cols
            KeyEvent.KEYCODE_DPAD_DOWN  -> idx + cols
            KeyEvent.KEYCODE_DPAD_LEFT  -> idx - 1
            KeyEvent.KEYCODE_DPAD_RIGHT -> idx + 1
            else -> return false
        }
        // The index wraps in both directions. For example, with 40 codes and cols 8, UP from index
        // 3 gives -5, and (-5 % 40 + 40) % 40 = 35; DOWN from 38 gives 46, which becomes 6.
        idx = ((idx % codes.size) + codes.size) % codes.size
        sel = codes[idx]
        paint()
        // The call is posted so it runs after the current pass, when the cell has its size. It
        // asks the row to bring that area on screen, which makes the ScrollView scroll to it.
        cells[sel]?.let { cell -> cell.post { (cell.parent as? View)?.requestRectangleOnScreen(Rect(0, 0, cell.width, cell.height), false) } }
        return true
    }

    fun ok() = apply()
}
