/*
 * Builds a talkgroup picker screen as a vertical layout. It stacks a header with a count, a hint
 * line, an optional FUNKNETZ/DMR row, a direct-entry row, a scrolling list of TG/PC rows and a
 * footer. One cursor index, `selected`, covers all of them: -2 is the net row, -1 is the direct
 * row, and 0 upward indexes both `tgs` and `rowViews`. setTgs supplies data and rebuilds rows only
 * when a content signature changes, otherwise it only recolors them. Rows depend on netDmr, but
 * setNet does not rebuild them, so a net switch shows up only at the next setTgs, whose signature
 * then differs in its D|/F| prefix.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.data.Tgdb
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.Footer

/**
 * TG-Liste: FUNKNETZ/DMR-Wahl, Direkteingabe-Zeile und scrollbare TG-/PC-Liste mit Cursor.
 * Cursorpositionen: -2 = Netz-Zeile, -1 = Direkt-Zeile, ab 0 = Listeneintrag.
 */
class TgListView(ctx: Context) : LinearLayout(ctx) {

    /**
     * Current entries; after render their indices line up with rowViews and with selected values
     * of 0 and above.
     */
    private var tgs: List<TgEntry> = emptyList()
    /**
     * Together with activePc this identifies the highlighted active entry; isActive requires both
     * the number and the PC flag to match.
     */
    private var activeTg = 0
    private var activePc = false
    private var netAvailable = false
    private var netDmr = false
    /**
     * Ranges from -2 (or -1 while the net row is hidden) to tgs.size - 1; only this class changes
     * it.
     */
    var selected = 0
        private set
    var onPick: (Int, Boolean) -> Unit = { _, _ -> } // (tg, pc)
    var onDirectEntry: () -> Unit = {} // ＋ TG direkt eingeben
    /**
     * Receives the TG number; only touch rows with number > 0 that are not PC entries get the icon
     * that fires this.
     */
    var onToggleMute: (Int) -> Unit = {} // 🔇/⏭-Symbol einer Zeile
    var onNetPick: (Boolean) -> Unit = {} // FUNKNETZ (false) / DMR (true)

    /**
     * Empty until the first render, which is why every lookup goes through getOrNull.
     */
    private val rowViews = ArrayList<View>()
    private var lastSig = ""
    /**
     * Reset to -1 whenever the PC flag changes, so the early return in setTgs cannot skip the
     * recolor.
     */
    private var lastActive = -1
    private val countTv = Theme.tv(ctx, "0 TGs", 13, 0xFF8FA9B6.toInt(), bold = true, gravity = Gravity.END)
    private val listBox: LinearLayout = Theme.col(ctx)
    /**
     * Focus is kept out of the scroll view and its rows; moveSelection moves the cursor and
     * scrolls explicitly instead.
     */
    private val scroll: ScrollView = ScrollView(ctx).apply {
        isVerticalScrollBarEnabled = true
        overScrollMode = OVER_SCROLL_NEVER
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }
    val footer = Footer(ctx)
    /**
     * Set inside the netRow apply block in init, before any method can style it.
     */
    private lateinit var netRow: LinearLayout
    private lateinit var netFm: TextView
    private lateinit var netDmrCell: TextView
    private var directRow: TextView? = null

    init {
        orientation = VERTICAL
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        setBackgroundColor(0xFF060809.toInt())

        // Kopf
        addView(Theme.row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Theme.tv(ctx, "TG-LISTE", 15, 0xFFFFC21E.toInt(), bold = true), Theme.lp(Theme.WRAP, Theme.WRAP))
            addView(countTv, Theme.lp(0, Theme.WRAP, 1f))
        }, Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) }, Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(7) })

        // The hint text is chosen once, at construction, by Theme.isTouch().
        addView(Theme.tv(ctx, if (Theme.isTouch()) "Tippen = wechseln · 🔇/⏭ = stumm bzw. Skip"
        else "OK = wechseln · MENU lang = stumm/Skip", 11, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER),
            Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })

        // FUNKNETZ/DMR-Wahl oberhalb der Liste, sichtbar erst über setNet
        netRow = Theme.row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            visibility = GONE
            // These taps call onNetPick directly and skip netPick's check, so tapping the already
            // active net still fires the callback.
            netFm = netCell(ctx, "FUNKNETZ") { onNetPick(false) }
            netDmrCell = netCell(ctx, "DMR") { onNetPick(true) }
            addView(netFm, Theme.lp(0, Theme.WRAP, 1f))
            addView(netDmrCell, Theme.lp(0, Theme.WRAP, 1f).apply { marginStart = Theme.px(6) })
        }
        addView(netRow, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(8) })

        // Direkt-Zeile (＋ TG eingeben)
        directRow = Theme.tv(ctx, "＋ TG direkt eingeben", 13, 0xFF8FD0F8.toInt(), bold = true, gravity = Gravity.CENTER).apply {
            setPadding(Theme.px(10), Theme.px(9), Theme.px(10), Theme.px(9))
            if (Theme.isTouch()) { isClickable = true; setOnClickListener { onDirectEntry() } }
        }
        addView(directRow, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(8) })
        styleDirect(false)

        // Liste im abgerundeten Rahmen, füllt den restlichen Platz
        val wrap = Theme.col(ctx).apply {
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 8)
            setPadding(Theme.px(9), Theme.px(7), Theme.px(9), Theme.px(7))
        }
        scroll.addView(listBox, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 lets the list take the remaining height, so the footer below
        // stays on screen.
        wrap.addView(scroll, Theme.lp(Theme.MATCH, 0, 1f))
        addView(wrap, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(8) })

        addView(footer, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(8) })
    }

    private fun netCell(ctx: Context, text: String, tap: () -> Unit) =
        Theme.tv(ctx, text, 13, 0xFF8FA9B6.toInt(), bold = true, gravity = Gravity.CENTER).apply {
            setPadding(Theme.px(8), Theme.px(7), Theme.px(8), Theme.px(7))
            if (Theme.isTouch()) { isClickable = true; setOnClickListener { tap() } }
        }

    /**
     * FUNKNETZ/DMR-Zeile ein- oder ausblenden; [dmr] = DMR ist das aktuelle Netz.
     * Ohne Netz-Zeile springt ein Cursor darauf auf die Direkt-Zeile.
     */
    fun setNet(available: Boolean, dmr: Boolean) {
        netAvailable = available; netDmr = dmr
        netRow.visibility = if (available) VISIBLE else GONE
        // With the row hidden, a cursor on -2 drops to the direct row, which gets the highlight;
        // styleNet is skipped because nothing shows it.
        if (!available) { if (selected < -1) { selected = -1; styleDirect(true) }; return }
        styleNet()
    }

    private fun styleNet() {
        // When the cursor sits on the net row, both cells get the cursor border at width 2 instead
        // of 1.
        val on = selected == -2
        fun paint(v: TextView, isDmr: Boolean, accentC: Int) {
            // A cell counts as active when its network matches the current one, so exactly one of
            // the two cells is active.
            val active = isDmr == netDmr
            v.background = Theme.rounded(
                if (active) 0xFF12324A.toInt() else 0xFF0A1015.toInt(),
                when { on -> 0xFF3F8FC8.toInt(); active -> accentC; else -> 0xFF223040.toInt() },
                6, if (on) 2 else 1
            )
            v.setTextColor(if (active) accentC else 0xFF8FA9B6.toInt())
        }
        paint(netFm, false, 0xFF3EE08A.toInt())
        paint(netDmrCell, true, 0xFF8FD0F8.toInt())
    }

    /** Netz wechseln, wenn die Wahl verfügbar ist und vom aktuellen Netz abweicht. */
    fun netPick(dmr: Boolean) { if (netAvailable && dmr != netDmr) onNetPick(dmr) }

    /** Cursor steht auf der Netz-Zeile. */
    fun isNetSelected() = netAvailable && selected == -2

    /** true, wenn DMR das aktuelle Netz ist. */
    fun isDmrNet() = netDmr

    private fun isActive(t: TgEntry) = t.number == activeTg && t.pc == activePc

    /** Eigener Name, sonst (außer im DMR-Netz) der Name aus der TG-Datenbank. */
    private fun dispName(t: TgEntry) = when {
        t.name.isNotBlank() -> t.name
        // Database names are suppressed in the DMR net; this result also feeds the signature, so a
        // net switch changes it.
        netDmr -> ""
        else -> Tgdb.nameOrEmpty(t.number)
    }

    /**
     * Call again after setNet so the rows pick up the net change.
     */
    fun setTgs(tgs: List<TgEntry>, activeTg: Int, activeIsPc: Boolean = false) {
        if (activeIsPc != activePc) { activePc = activeIsPc; lastActive = -1 }
        // Neu aufbauen nur bei geändertem Inhalt; wechselt nur die aktive TG, wird lediglich umgefärbt.
        val sig = (if (netDmr) "D|" else "F|") + tgs.joinToString(";") { "${it.number}:${if (it.mute) 1 else 0}:${if (it.skip) 1 else 0}:${if (it.pc) 1 else 0}:${dispName(it)}" }
        val changed = sig != lastSig
        // Nothing changed, so the rows, count and cursor stay as they are.
        if (!changed && activeTg == lastActive) return
        this.tgs = tgs; this.activeTg = activeTg
        lastSig = sig; lastActive = activeTg
        // Example: the list shrinks from 10 to 3 with the cursor on 7, and the cursor moves to 2;
        // an empty list gives -1, the direct row.
        if (selected >= tgs.size) selected = tgs.size - 1
        // Catches a cursor left on -2 after the net row was hidden.
        if (selected < if (netAvailable) -2 else -1) selected = -1
        // Entries with number 0 or less (scan entries) are counted neither as TGs nor as PCs.
        val usr = tgs.count { it.number > 0 && !it.pc }; val pc = tgs.count { it.pc }
        countTv.text = if (pc > 0) "$usr TGs · $pc PC" else "$usr TGs"
        if (changed) render() else restyleActive()
    }

    private fun styleDirect(sel: Boolean) {
        directRow?.background = Theme.rounded(
            if (sel) 0xFF12324A.toInt() else 0xFF0A1015.toInt(),
            if (sel) 0xFF3F8FC8.toInt() else 0xFF223040.toInt(), 6
        )
    }

    /** Cursor zyklisch über Netz-Zeile, Direkt-Zeile und Listeneinträge bewegen. */
    fun moveSelection(delta: Int) {
        val min = if (netAvailable) -2 else -1
        val range = tgs.size - min
        val sel0 = selected
        // Example: net row shown, 3 entries, so min -2 and range 5; moving +1 from 2 gives
        // (4+1+5)%5-2 = -2 and wraps to the net row, and moving -1 from -2 gives (0-1+5)%5-2 = 2;
        // adding range keeps the dividend non-negative for steps down to -range.
        selected = (selected - min + delta + range) % range + min
        if (sel0 == selected) return
        when (sel0) {
            -2 -> {}
            -1 -> styleDirect(false)
            else -> rowViews.getOrNull(sel0)?.let { styleRow(it, tgs[sel0], isActive(tgs[sel0]), false) }
        }
        // The net cells' border depends on whether the cursor is there, so they are restyled on
        // every move.
        if (netAvailable) styleNet()
        when (selected) {
            -2 -> scroll.scrollTo(0, 0)
            -1 -> { styleDirect(true); scroll.scrollTo(0, 0) }
            else -> {
                rowViews.getOrNull(selected)?.let { styleRow(it, tgs[selected], isActive(tgs[selected]), true) }
                scrollToSelected()
            }
        }
    }

    fun isDirectSelected() = selected == -1

    /** Markierte Zeile in den Sichtbereich bringen. */
    private fun scrollToSelected() {
        val v = rowViews.getOrNull(selected) ?: return
        // Posted so the check runs after layout; a height of 0 means no layout yet, and the scroll
        // is skipped.
        scroll.post {
            if (scroll.height == 0) return@post
            val top = scroll.scrollY
            val bot = top + scroll.height
            when {
                // A 6px margin keeps the row clear of the edge; the upward scroll is clamped at 0.
                v.top < top -> scroll.scrollTo(0, (v.top - Theme.px(6)).coerceAtLeast(0))
                v.bottom > bot -> scroll.scrollTo(0, v.bottom - scroll.height + Theme.px(6))
            }
        }
    }

    /** Aktuell angewählte TG (Netz- oder Direkt-Zeile → -1). */
    fun selectedTg(): Int { if (selected < 0) return -1; return tgs.getOrNull(selected)?.number ?: -1 }

    /** true, wenn die markierte Zeile ein PC-Ziel ist. */
    fun selectedIsPc(): Boolean { if (selected < 0 || selected >= tgs.size) return false; return tgs[selected].pc }

    /**
     * Full rebuild, so rowViews again matches tgs index for index.
     */
    private fun render() {
        listBox.removeAllViews()
        rowViews.clear()
        for ((i, t) in tgs.withIndex()) {
            val v = row(t, isActive(t), i == selected)
            rowViews.add(v)
            listBox.addView(v, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
        }
        styleDirect(selected == -1)
        scrollToSelected()
    }

    private fun styleRow(v: View, t: TgEntry, active: Boolean, sel: Boolean) {
        // A selection border wins over the active border; the fill is the same for both.
        v.background = Theme.rounded(
            if (sel || active) 0xFF12324A.toInt() else 0xFF0A1015.toInt(),
            when { sel -> 0xFF3F8FC8.toInt(); active -> 0xFF3EE08A.toInt(); else -> 0xFF223040.toInt() }, 6
        )
        v.alpha = if (t.mute) 0.5f else 1f // gemutete Einträge sind ausgebleicht
        ((v as? LinearLayout)?.getChildAt(0) as? TextView)?.setTextColor(if (active) 0xFF3EE08A.toInt() else 0xFFFFC21E.toInt())
    }

    /**
     * Recolors in place without rebuilding, used when only the active TG changed.
     */
    private fun restyleActive() { for ((i, t) in tgs.withIndex()) rowViews.getOrNull(i)?.let { styleRow(it, t, isActive(t), i == selected) } }

    private fun row(t: TgEntry, active: Boolean, sel: Boolean): View {
        // Any number of 0 or below is shown as the scan entry.
        val nr = if (t.number <= 0) "SUCHLAUF" else if (t.pc) "PC ${t.number}" else "TG ${t.number}"
        val n = Theme.row(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Theme.px(10), Theme.px(9), Theme.px(10), Theme.px(9))
            styleRow(this, t, active, sel)
            addView(Theme.tv(context, nr, if (t.pc) 14 else 16, if (active) 0xFF3EE08A.toInt() else 0xFFFFC21E.toInt(), bold = true), Theme.lp(Theme.WRAP, Theme.WRAP))
            var kr = dispName(t)
            // Order of precedence: number 0 shows "alle Gruppen"; a PC shows its name or
            // "Einzelruf"; a skipped entry in the DMR net adds "Skip"; then the name; then "stumm"
            // if muted.
            kr = when { t.number == 0 -> "alle Gruppen"; t.pc -> kr.ifBlank { "Einzelruf" }
                netDmr && t.skip -> if (kr.isNotBlank()) "$kr · Skip" else "Skip"
                kr.isNotBlank() -> kr; t.mute -> "stumm"; else -> "" }
            addView(Theme.tv(context, kr, 12, 0xFF8FA9B6.toInt(), bold = true, gravity = Gravity.END), Theme.lp(0, Theme.WRAP, 1f))
            if (Theme.isTouch() && t.number > 0 && !t.pc) {
                // In the DMR net the icon shows skip state, otherwise mute state; both report
                // through onToggleMute.
                addView(Theme.tv(context, if (netDmr) (if (t.skip) "⏭" else "🔁") else (if (t.mute) "🔇" else "🔊"), 16, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER).apply {
                    setPadding(Theme.px(10), Theme.px(4), Theme.px(6), Theme.px(4)); isClickable = true
                    setOnClickListener { onToggleMute(t.number) }
                }, Theme.lp(Theme.WRAP, Theme.WRAP))
            }
            // A tap anywhere else on the row picks it, passing its number and PC flag.
            if (Theme.isTouch()) { isClickable = true; setOnClickListener { onPick(t.number, t.pc) } }
        }
        return n
    }
}
