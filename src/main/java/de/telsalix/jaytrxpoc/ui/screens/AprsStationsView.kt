/*
 * Shows the list of heard stations and, on request, a detail card for one station, driven either
 * by touch or by D-pad calls from the host. The host pushes data through update, setConnStatus and
 * setSearch, and routes keys to moveSelection, moveAction, onOk and onBack; each of these branches
 * on whether detailSt is set. List mode keeps one focus index, where -2 and -1 address the two
 * pills and 0 and up address rows. Detail mode keeps its own action index into two parallel lists
 * of views and callbacks. Only one of listFrame and detailBox is visible at a time, and every exit
 * from the detail goes through closeDetail.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import de.telsalix.jaytrxpoc.data.AprsStore.Near
import de.telsalix.jaytrxpoc.data.AprsSymbols
import de.telsalix.jaytrxpoc.data.AprsWeather
import de.telsalix.jaytrxpoc.ui.Format
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.Footer
import java.util.Locale

/**
 * APRS-Stationen im Umkreis — die Stationsliste des APRS-Modus: gehörte
 * Stationen mit Entfernung und Richtung von der eigenen Position.
 *
 * D-Pad: Zeilen-Fokus; OK öffnet die Stations-Detailseite (RAW/Koordinaten/
 * Entfernung) — von dort → Nachricht.
 * Touch: Zeile antippen öffnet das Detail, Buttons klickbar.
 *
 * Pills: SUCHEN ruft onSearch, LEEREN ruft onClear.
 */
class AprsStationsView(ctx: Context) : LinearLayout(ctx) {

    private val countTv = Theme.tv(ctx, "0", 13, -7362122, bold = true, gravity = Gravity.END)
    private val statusTv = Theme.tv(ctx, "", 11, -7362122, bold = true, gravity = Gravity.END)
    private val listBox = Theme.col(ctx)
    /**
     * The scroll view and its rows are kept out of Android focus so D-pad keys reach the host
     * instead of being consumed here; the highlight is drawn by hand from selected.
     */
    private val scroll = ScrollView(ctx).apply {
        isFillViewport = true
        overScrollMode = View.OVER_SCROLL_NEVER
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    val footer = Footer(ctx)

    // Zeilen-Fokus: -2 = SUCHEN-Button, -1 = LEEREN-Button, sonst Zeilen-Index.
    var selected = 0
        private set
    /**
     * Snapshot from the last update call; the child views of listBox are built one per entry in
     * this order, so a row index is also a child index.
     */
    private var rows = emptyList<Near>()

    // Detail-Ansicht (OK auf einer Zeile): non-null = offen.
    private var detailSt: Near? = null
    /**
     * When true, the detail card shows the raw packet instead of the formatted fields; it is reset
     * on each openDetail.
     */
    private var rawShown = false
    /**
     * Index into actionViews and actionRuns; both lists are filled together in buildDetail, so the
     * same index names a button and its callback.
     */
    private var actionSel = 0
    private val actionViews = ArrayList<View>()
    private val actionRuns = ArrayList<() -> Unit>()
    private lateinit var listFrame: View
    private lateinit var detailBox: LinearLayout
    /**
     * Null until the first detail is built; moveSelection scrolls it while the detail is open.
     */
    private var detailScroll: ScrollView? = null

    /**
     * Default no-op callbacks, so key and tap handling works before the host assigns them.
     */
    var onPick: (call: String) -> Unit = {}
    var onSearch: () -> Unit = {}
    var onClear: () -> Unit = {}

    private val searchTv = Theme.tv(ctx, "", 11, -15842, bold = true)
    private lateinit var searchPill: View
    private lateinit var clearPill: View

    init {
        orientation = VERTICAL
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        setBackgroundColor(-16381943)

        val head = Theme.row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Theme.tv(ctx, "UMKREIS", 15, -8403723, bold = true), Theme.lp(Theme.WRAP, Theme.WRAP))
            addView(countTv, Theme.lp(0, Theme.WRAP, 1f))
        }
        addView(head, Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(
            View(ctx).apply { setBackgroundColor(-14536640) },
            Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(7) },
        )

        val hintText = if (Theme.isTouch()) "Tippen = Nachricht" else "OK = Nachricht"
        addView(
            Theme.row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Theme.px(2), Theme.px(4), 0, 0)
                addView(Theme.tv(ctx, hintText, 10, -7362122), Theme.lp(0, Theme.WRAP, 1f))
                addView(statusTv, Theme.lp(Theme.WRAP, Theme.WRAP))
            },
            Theme.lp(Theme.MATCH, Theme.WRAP),
        )

        // Pill-Zeile: Suchbegriff + SUCHEN/LEEREN.
        searchPill = pill("SUCHEN") { onSearch() }
        // The pills are built before the pill row so that update and restyle can style them
        // through these fields.
        clearPill = pill("LEEREN") { onClear() }
        addView(
            Theme.row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Theme.px(2), Theme.px(5), 0, 0)
                addView(searchTv, Theme.lp(0, Theme.WRAP, 1f))
                addView(searchPill)
                addView(clearPill)
            },
            Theme.lp(Theme.MATCH, Theme.WRAP),
        )

        val listCard = Theme.col(ctx).apply {
            background = Theme.rounded(-16117739, -14536640, 8)
            setPadding(Theme.px(9), Theme.px(7), Theme.px(9), Theme.px(7))
            scroll.addView(listBox, Theme.lp(Theme.MATCH, Theme.WRAP))
            // Weight 1 with zero height lets the list card take whatever height the header, hint
            // and pill rows and the footer leave over.
            addView(scroll, Theme.lp(Theme.MATCH, 0, 1f))
        }
        listFrame = listCard
        addView(listCard, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(8) })

        // Detail-Card (sichtbar wenn detailSt != null).
        detailBox = Theme.col(ctx).apply { visibility = View.GONE }
        // Shares the same weighted slot as the list card, but starts hidden; openDetail and
        // closeDetail swap the two.
        addView(detailBox, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(8) })

        addView(footer, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(8) })
    }

    /** Verbindungszustand in den Kopf melden. */
    fun setConnStatus(level: Int, text: String) {
        statusTv.text = text
        // Levels 0, 1 and 2 each get their own color; any other level falls back to the same color
        // as the hint text.
        statusTv.setTextColor(
            when (level) {
                0 -> -1946806
                1 -> -15842
                2 -> -12656502
                else -> -7362122
            }
        )
    }

    /** Aktiven Suchbegriff neben den Pills anzeigen. */
    fun setSearch(term: String) {
        // A blank term clears the label instead of showing an empty filter.
        searchTv.text = if (term.isBlank()) "" else "Filter: $term"
    }

    val isDetailOpen: Boolean get() = detailSt != null

    /** ←→ unten im Detail = Taste wählen. */
    fun moveAction(delta: Int) {
        if (detailSt == null) return
        // Coerced to at least 1 so the modulo never divides by zero. With three actions, actionSel
        // 0 and delta -1 gives (0 - 1 + 3) % 3 = 2, wrapping to the last button.
        val n = actionViews.size.coerceAtLeast(1)
        actionSel = (actionSel + delta + n) % n
        styleActions()
    }

    /** Detail offen → zur Liste zurück; true = konsumiert. */
    fun onBack(): Boolean {
        // Returns false in list mode so the host can handle the back key itself.
        if (detailSt == null) return false
        closeDetail()
        return true
    }

    private fun closeDetail() {
        detailSt = null
        detailBox.visibility = View.GONE
        listFrame.visibility = View.VISIBLE
    }

    fun openDetail(n: Near) {
        detailSt = n
        // Each opened station starts on the first action, which is the message button, with the
        // formatted view rather than RAW.
        actionSel = 0
        rawShown = false
        buildDetail()
        listFrame.visibility = View.GONE
        detailBox.visibility = View.VISIBLE
    }

    /** Stations-Detail: Emoji+Call, Entfernung/Richtung, Position,
     *  Symbol, Wetter, APRS-Info, RAW-Toggle, Taste antippen.
     *  Aktionen: Nachricht / RAW / Zurück. */
    private fun buildDetail() {
        // Rebuilt from scratch on every call, including the RAW toggle, so both action lists and
        // the card's children are cleared first to keep indices in step.
        val n = detailSt ?: return
        val st = n.st
        actionViews.clear(); actionRuns.clear()
        detailBox.removeAllViews()

        // Header-Zeile
        detailBox.addView(
            Theme.row(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    Theme.tv(context, "${AprsSymbols.emoji(st.symTable, st.symCode)}  ${st.call}",
                        16, -3151627, bold = true),
                    Theme.lp(0, Theme.WRAP, 1f),
                )
                addView(
                    Theme.tv(context, Format.heardTime(st.lastHeard, System.currentTimeMillis()),
                        11, -7362122),
                    Theme.lp(Theme.WRAP, Theme.WRAP),
                )
            },
            Theme.lp(Theme.MATCH, Theme.WRAP),
        )

        // Inhalt der Detail-Card
        val body = Theme.col(context).apply {
            background = Theme.rounded(-16117739, -14536640, 8)
            setPadding(Theme.px(9), Theme.px(8), Theme.px(9), Theme.px(8))
        }
        if (rawShown) {
            // A blank raw string shows a placeholder rather than an empty card.
            val raw = st.raw.ifBlank { "(kein Rohpaket gespeichert)" }
            body.addView(
                Theme.tv(context, raw, 11, -7362122).apply { setTextIsSelectable(true) },
                Theme.lp(Theme.MATCH, Theme.WRAP),
            )
        } else {
            fun line(k: String, v: String, vc: Int = -1905424) {
                // Blank values are skipped entirely, so missing fields leave no empty label rows.
                if (v.isBlank()) return
                body.addView(
                    Theme.row(context).apply {
                        addView(Theme.tv(context, k, 11, -7362122), Theme.lp(Theme.px(78), Theme.WRAP))
                        addView(Theme.tv(context, v, 12, vc), Theme.lp(0, Theme.WRAP, 1f))
                    },
                    Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(3) },
                )
            }
            // German locale gives a decimal comma: 12.34 km at bearing 45 becomes "12,3 km ·
            // <compass> (45°)".
            line("Entfernung", String.format(java.util.Locale.GERMANY, "%.1f km · %s (%d°)",
                n.distKm, AprsWeather.compass(n.bearing), n.bearing), -15842)
            // US locale keeps a decimal point for coordinates, with five decimals, for example
            // "52.12345, 13.40000".
            line("Position", String.format(java.util.Locale.US, "%.5f, %.5f", st.lat, st.lon))
            line("Symbol", "${st.symTable}${st.symCode}")
            val wx = st.wx
            if (wx != null) {
                body.addView(Theme.tv(context, "WETTER", 11, -8403723, bold = true),
                    Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(8) })
                for ((k, v) in wx.rows()) line(k, v, -12656502)
            }
            if (st.cleanComment.isNotBlank()) {
                body.addView(Theme.tv(context, "INFO", 11, -8403723, bold = true),
                    Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(8) })
                body.addView(Theme.tv(context, st.cleanComment, 12, -1905424),
                    Theme.lp(Theme.MATCH, Theme.WRAP))
            }
        }
        // Blocked from focus like the list scroll; moveSelection scrolls it by hand in 48 px steps
        // per key.
        val card = ScrollView(context).apply {
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            addView(body, Theme.lp(Theme.MATCH, Theme.WRAP))
        }
        detailScroll = card
        detailBox.addView(card, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(6) })

        // Key hints only make sense without touch; on touch devices the buttons themselves are
        // clickable.
        if (!Theme.isTouch()) {
            detailBox.addView(
                Theme.tv(context, "↑↓ blättern · ←→ Taste wählen · OK", 9, -7362122,
                    gravity = Gravity.CENTER),
                Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(3) },
            )
        }

        // Aktionen
        val btns = Theme.row(context).apply { setPadding(0, Theme.px(6), 0, 0) }
        fun act(label: String, run: () -> Unit) {
            val b = Theme.tv(context, label, 12, -7352072, bold = true, gravity = Gravity.CENTER)
            b.setPadding(Theme.px(6), Theme.px(7), Theme.px(6), Theme.px(7))
            // Click listeners are only attached on touch devices; otherwise onOk runs the callback
            // stored at the same index.
            if (Theme.isTouch()) { b.isClickable = true; b.setOnClickListener { run() } }
            actionViews.add(b); actionRuns.add(run)
            btns.addView(b, Theme.lp(0, Theme.WRAP, 1f).apply { marginStart = Theme.px(4) })
        }
        // The call is read before closeDetail clears detailSt, then handed to onPick after the
        // list is visible again.
        act("✉ Nachr.") { val call = st.call; closeDetail(); onPick(call) }
        // Rebuilding keeps actionSel unchanged, so the focus stays on this toggle, now relabelled.
        act(if (rawShown) "◱ Info" else "◱ RAW") { rawShown = !rawShown; buildDetail() }
        act("◄ Zurück") { closeDetail() }
        detailBox.addView(btns, Theme.lp(Theme.MATCH, Theme.WRAP))
        // Applies the highlight for the current actionSel to the freshly built buttons.
        styleActions()
    }

    private fun styleActions() {
        actionViews.forEachIndexed { i, v ->
            v.background = if (i == actionSel) {
                Theme.rounded(-15584694, -12611640, 6)
            } else {
                Theme.rounded(-16117739, -14536640, 6)
            }
        }
    }

    fun moveSelection(delta: Int) {
        if (detailSt != null) {
            // In detail mode, up and down scroll the card instead of moving the row focus.
            detailScroll?.smoothScrollBy(0, delta * Theme.px(48))
            return
        }
        val count = rows.size + 2  // + SUCHEN- und LEEREN-Button
        // Shifting by 2 maps -2..rows.size-1 onto 0..count-1 for the modulo. With 3 rows (count
        // 5), moving up from -2 gives (0 - 1 + 5) % 5 - 2 = 2, the last row; moving down from 2
        // gives 10 % 5 - 2 = -2, back to SUCHEN.
        selected = (selected + 2 + delta + count) % count - 2
        restyle()
        // The pills sit outside the scroll view, so only row focus needs scrolling.
        if (selected >= 0) ensureSelectedVisible()
    }

    /** OK: Aktion/Button ausführen oder Detail der Zeile öffnen. */
    fun onOk() {
        // In detail mode OK runs the focused action; getOrNull makes an out-of-range index a
        // no-op.
        if (detailSt != null) { actionRuns.getOrNull(actionSel)?.invoke(); return }
        when (selected) {
            -2 -> onSearch()
            -1 -> onClear()
            else -> rows.getOrNull(selected)?.let { openDetail(it) }
        }
    }

    /**
     * Returns null while a pill is focused, because getOrNull yields null for -2 and -1.
     */
    fun selectedCall(): String? = rows.getOrNull(selected)?.st?.call

    private fun ensureSelectedVisible() {
        val child = listBox.getChildAt(selected) ?: return
        // Posted so that it runs after layout; a height of 0 means the scroll view is not laid out
        // yet, and nothing is scrolled.
        scroll.post {
            if (scroll.height == 0) return@post
            val top = scroll.scrollY
            val bottom = top + scroll.height
            when {
                // Keeps a 6 px margin above or below the focused row, and never scrolls above the
                // top.
                child.top < top -> scroll.scrollTo(0, (child.top - Theme.px(6)).coerceAtLeast(0))
                child.bottom > bottom -> scroll.scrollTo(0, child.bottom - scroll.height + Theme.px(6))
            }
        }
    }

    fun update(list: List<Near>) {
        rows = list
        // Clamps focus when the list shrinks: with 2 rows and selected 5 it becomes 1; with an
        // empty list it becomes -1, the LEEREN pill.
        if (selected >= rows.size) selected = (rows.size - 1).coerceAtLeast(-2)
        listBox.removeAllViews()
        countTv.text = rows.size.toString()
        // The count color shows at a glance whether any station is in range.
        countTv.setTextColor(if (rows.isNotEmpty()) -12656502 else -7362122)
        if (rows.isEmpty()) {
            listBox.addView(
                Theme.tv(context, "keine Stationen im Umkreis (APRS aktiv?)", 11, -7362122)
                    .apply { setPadding(0, Theme.px(6), 0, 0) },
            )
        } else {
            // Only the last row gets no divider underneath.
            rows.forEachIndexed { i, n -> listBox.addView(row(n, i, i == rows.size - 1)) }
        }
        // Pills are restyled here because the clamp above may have moved the focus onto one of
        // them.
        stylePill(searchPill, selected == -2)
        stylePill(clearPill, selected == -1)
    }

    private fun restyle() {
        stylePill(searchPill, selected == -2)
        stylePill(clearPill, selected == -1)
        // Walks the children by index, which matches the row indices because update adds one child
        // per row.
        for (i in 0 until listBox.childCount) {
            listBox.getChildAt(i)?.background =
                if (i == selected) Theme.rounded(-15584694, -12611640, 5) else null
        }
    }

    private fun stylePill(v: View, selected: Boolean) {
        v.background = if (selected) {
            Theme.rounded(-15584694, -12611640, 6)
        } else {
            Theme.rounded(-16117739, -14536640, 6)
        }
    }

    /** Touch-Button (SUCHEN/LEEREN); per D-Pad über den Zeilen-Fokus gewählt. */
    private fun pill(label: String, onTap: () -> Unit): View {
        // The background matches the unselected style in stylePill, so a new pill looks unfocused
        // until styled.
        val v = Theme.tv(context, label, 11, -7352072, bold = true, gravity = Gravity.CENTER)
        v.setPadding(Theme.px(10), Theme.px(5), Theme.px(10), Theme.px(5))
        v.background = Theme.rounded(-16117739, -14536640, 6)
        v.layoutParams = Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(6) }
        if (Theme.isTouch()) { v.isClickable = true; v.setOnClickListener { onTap() } }
        return v
    }

    private fun row(n: Near, index: Int, last: Boolean): View {
        val st = n.st
        val inner = Theme.row(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Theme.px(6), Theme.px(5), Theme.px(6), Theme.px(5))
            addView(
                Theme.tv(context, AprsSymbols.emoji(st.symTable, st.symCode), 15, -1905424).apply {
                    setPadding(0, 0, Theme.px(7), 0)
                },
                Theme.lp(Theme.WRAP, Theme.WRAP),
            )
            addView(
                Theme.col(context).apply {
                    addView(Theme.tv(context, st.call, 15, -2103060, bold = true),
                        Theme.lp(Theme.WRAP, Theme.WRAP))
                    // Uses the short text from wx when it is non-blank, and otherwise falls back
                    // to cleanComment; the result is cut to 28 characters below.
                    val sub = st.wx?.short()?.ifBlank { st.cleanComment } ?: st.cleanComment
                    if (sub.isNotBlank()) {
                        addView(Theme.tv(context, sub.take(28), 10,
                            if (st.wx != null) -12656502 else -3151627),
                            Theme.lp(Theme.WRAP, Theme.WRAP))
                    }
                },
                Theme.lp(0, Theme.WRAP, 1f),
            )
            addView(
                Theme.col(context).apply {
                    gravity = Gravity.END
                    addView(
                        Theme.tv(context, if (n.distKm >= 100) String.format(Locale.US, "%.0f km", n.distKm)
                        else String.format(Locale.US, "%.1f km", n.distKm), 12, -7362122, bold = true,
                            gravity = Gravity.END),
                        Theme.lp(Theme.WRAP, Theme.WRAP),
                    )
                    addView(Theme.tv(context, "${AprsSymbols.compass(n.bearing)} ${n.bearing}°", 10, -3151627,
                        gravity = Gravity.END), Theme.lp(Theme.WRAP, Theme.WRAP))
                },
                Theme.lp(Theme.WRAP, Theme.WRAP),
            )
        }
        val box = Theme.col(context)
        // New rows take the focus highlight directly, so update needs no separate restyle for
        // rows.
        if (index == selected) box.background = Theme.rounded(-15584694, -12611640, 5)
        box.addView(inner, Theme.lp(Theme.MATCH, Theme.WRAP))
        if (!last) {
            box.addView(View(context).apply { setBackgroundColor(-15458778) },
                Theme.lp(Theme.MATCH, Theme.px(1)))
        }
        if (Theme.isTouch()) {
            box.isClickable = true
            // A tap moves the focus to this row before opening the detail, so the highlight is on
            // this row on return; getOrNull ignores rows that a later update has removed.
            box.setOnClickListener { selected = index; restyle(); rows.getOrNull(index)?.let { openDetail(it) } }
        }
        return box
    }
}
