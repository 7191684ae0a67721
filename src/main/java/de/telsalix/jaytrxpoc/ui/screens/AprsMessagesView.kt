/*
 * Shows a mailbox of APRS messages as a list, with a row of header controls above it and a detail
 * view that replaces the list while one message is open. update rebuilds the list from a snapshot,
 * and moveSelection and onOk drive D-pad navigation over one selection index. That index runs
 * through the header controls as negative values and through the list rows as zero and up. While a
 * message is open, detailMsg is set, and the same moveSelection and onOk calls instead cycle and
 * trigger the action chips. Touch devices bypass the selection: taps call the same callbacks
 * directly, and a long press anywhere opens compose.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.data.AprsMessages
import de.telsalix.jaytrxpoc.ui.Format
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.Footer

/**
 * APRS message (mailbox) screen.
 * Shows incoming + outgoing APRS messages (AprsMessages). Incoming unread
 * are highlighted; outgoing are tagged → with their ack state. OK opens a
 * message in a detail view with reply/resend/delete actions.
 */
class AprsMessagesView(ctx: Context) : LinearLayout(ctx) {

    /**
     * Shows the unread count when any incoming message is unread, otherwise the total number of
     * messages; update sets both text and color.
     */
    private val countTv = Theme.tv(ctx, "0", 13, -7362122, bold = true, gravity = Gravity.END)
    private val statusTv = Theme.tv(ctx, "", 11, -7362122, bold = true, gravity = Gravity.END)
    /**
     * Holds the active filter text from setSearch and takes the free width to the left of the
     * pills.
     */
    private val searchTv = Theme.tv(ctx, "", 11, -15842, bold = true)
    private lateinit var searchPill: View
    private lateinit var clearPill: View
    private lateinit var beaconPill: View
    /**
     * Assigned once in init; the safe call in styleCompose only matters because styleCompose is a
     * member that reads it.
     */
    private var composeRow: TextView? = null
    /**
     * frame wraps the list and detailBox holds the open message; exactly one of them is VISIBLE at
     * a time, swapped by openDetail and closeDetail.
     */
    private lateinit var frame: LinearLayout
    private lateinit var detailBox: LinearLayout
    private val listBox = Theme.col(ctx)
    private val scroll = ScrollView(ctx).apply {
        isFillViewport = true   // freie Höhe füllen
        overScrollMode = View.OVER_SCROLL_NEVER
        // Fokus nicht an den inneren ScrollView geben
        // (sonst verschluckt er das D-Pad).
        isFocusable = false; isFocusableInTouchMode = false
        descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    val footer = Footer(ctx)

    /**
     * Last list passed to update; index i here matches child i of listBox, which selection,
     * restyle and ensureSelectedVisible rely on.
     */
    private var rows: List<AprsMessages.Msg> = emptyList()
    /** Öffnet die Neue-Nachricht-Eingabe. */
    var onCompose: () -> Unit = {}
    /** Suche öffnen. */
    var onSearch: () -> Unit = {}
    /** Postfach leeren. */
    var onClear: () -> Unit = {}
    /** Baken. */
    var onBeacon: () -> Unit = {}

    /** -4 search, -3 clear, -2 bake, -1 compose, ≥0 row. */
    var selected = 0; private set

    /**
     * Builds the layout top to bottom: title, divider, status line, action pills, compose row,
     * then list and detail sharing the same weighted slot, then the footer.
     */
    init {
        orientation = VERTICAL
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        setBackgroundColor(-16381943)

        addView(Theme.row(ctx).apply { gravity = Gravity.CENTER_VERTICAL },
            Theme.lp(Theme.MATCH, Theme.WRAP))
        // Title row + count
        (getChildAt(getChildCount() - 1) as LinearLayout).apply {
            addView(Theme.tv(ctx, "NACHRICHTEN", 15, -8403723, true), Theme.lp(Theme.WRAP, Theme.WRAP))
            addView(countTv, Theme.lp(0, Theme.WRAP, 1f))
        }
        addView(View(ctx).apply { setBackgroundColor(-14536640) },
            Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(7) })
        // Status row
        addView(Theme.row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Theme.px(2), Theme.px(4), 0, 0)
        }, Theme.lp(Theme.MATCH, Theme.WRAP))
        (getChildAt(getChildCount() - 1) as LinearLayout).apply {
            // The hint text depends on whether input is touch or D-pad.
            val st = if (Theme.isTouch()) "Tippen = öffnen" else "OK = öffnen"
            addView(Theme.tv(ctx, st, 10, -7362122),
                Theme.lp(0, Theme.WRAP, 1f))
            addView(statusTv, Theme.lp(Theme.WRAP, Theme.WRAP))
        }
        // Action row: Filtertext + Suchen · Leeren · Bake.
        addView(Theme.row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Theme.px(2), Theme.px(5), 0, 0)
        }, Theme.lp(Theme.MATCH, Theme.WRAP))
        (getChildAt(getChildCount() - 1) as LinearLayout).apply {
            // pill sets its own layoutParams, so the plain addView calls below keep the start
            // margin.
            searchPill = pill("SUCHEN") { onSearch() }
            clearPill = pill("LEEREN") { onClear() }
            beaconPill = pill("BAKE") { onBeacon() }
            addView(searchTv, Theme.lp(0, Theme.WRAP, 1f))
            addView(searchPill)
            addView(clearPill)
            addView(beaconPill)
        }
        // Neue-Nachricht-Knopf über der Liste; Auswahl -1 (D-Pad OK → compose).
        composeRow = Theme.tv(ctx, "＋ Neue Nachricht", 13, -7352072, bold = true,
            gravity = Gravity.CENTER).apply {
            setPadding(Theme.px(10), Theme.px(9), Theme.px(10), Theme.px(9))
            if (Theme.isTouch()) { isClickable = true; setOnClickListener { onCompose() } }
        }
        addView(composeRow!!, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(6) })
        // Starts unselected even though selected begins at 0; update restyles it for the real
        // index.
        styleCompose(false)

        // Liste als Karte mit festem weight; detailBox ersetzt sie, solange
        // eine Nachricht geöffnet ist.
        frame = Theme.col(ctx).apply {
            background = Theme.rounded(-16117739, -14536640, 8)
            setPadding(Theme.px(9), Theme.px(7), Theme.px(9), Theme.px(7))
        }
        scroll.addView(listBox, Theme.lp(Theme.MATCH, Theme.WRAP))
        frame.addView(scroll, Theme.lp(Theme.MATCH, 0, 1f))
        addView(frame, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(8) })
        // Starts hidden, so frame occupies the weighted space until a message is opened.
        detailBox = Theme.col(ctx).apply { visibility = GONE }
        addView(detailBox, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(8) })
        addView(footer, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(8) })
        // Touch: LONG-PRESS = neue Nachricht.
        if (Theme.isTouch()) {
            isLongClickable = true
            setOnLongClickListener { onCompose(); true }
        }
    }

    /** Connection status text; level selects the color. */
    fun setConnStatus(level: Int, text: String) {
        // Levels 0, 1 and 2 each get their own color; any other level falls back to the muted
        // color used for the hint texts.
        statusTv.text = text
        statusTv.setTextColor(when (level) {
            0 -> -1946806; 1 -> -15842; 2 -> -12656502; else -> -7362122
        })
    }

    fun setSearch(term: String) {
        // Blank or whitespace-only terms clear the label instead of showing an empty filter.
        searchTv.text = if (term.isBlank()) "" else "Filter: $term"
    }

    private fun pill(label: String, onTap: () -> Unit): View =
        Theme.tv(context, label, 11, -7352072, bold = true, gravity = Gravity.CENTER).apply {
            setPadding(Theme.px(10), Theme.px(5), Theme.px(10), Theme.px(5))
            background = Theme.rounded(-16117739, -14536640, 6)
            layoutParams = Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(6) }
            if (Theme.isTouch()) { isClickable = true; setOnClickListener { onTap() } }
        }

    /**
     * In list mode the index space is -4..rows.size-1 and wraps at both ends. Adding 4 shifts it
     * to 0-based before the modulo, and adding n keeps the sum non-negative for a step of -1.
     * Example with 3 rows (n = 7): from 2 with +1, (2+4+1+7)%7-4 = -4, the search pill; from -4
     * with -1, (0-1+7)%7-4 = 2.
     */
    fun moveSelection(delta: Int) {
        if (detailMsg != null) {                       // navigating action chips
            // coerceAtLeast(1) prevents a modulo by zero if no chips were built.
            val n = actionViews.size.coerceAtLeast(1)
            actionSel = (actionSel + delta + n) % n; styleActions(); return
        }
        val n = rows.size + 4
        selected = (selected + 4 + delta + n) % n - 4
        restyle()
        styleCompose(selected == -1)
        // When a header control is selected, the list scrolls back to the top.
        if (selected >= 0) ensureSelectedVisible() else scroll.scrollTo(0, 0)
    }

    private fun stylePill(v: View, sel: Boolean) {
        v.background = if (sel) Theme.rounded(-15584694, -12611640, 6)
                       else Theme.rounded(-16117739, -14536640, 6)
    }

    /** OK: open the detail view (reply/resend/delete), or trigger the focused action. */
    fun onOk() {
        // While a detail is open, OK never reaches the list or header controls.
        if (detailMsg != null) { doAction(); return }
        when (selected) {
            -4 -> onSearch(); -3 -> onClear(); -2 -> onBeacon(); -1 -> onCompose()
            else -> rows.getOrNull(selected)?.let { openDetail(it) }
        }
    }

    private fun styleCompose(sel: Boolean) {
        composeRow?.background = Theme.rounded(
            if (sel) -15584694 else -16117739,
            if (sel) -12611640 else -14536640, 6)
    }

    /** Back consumed while a detail is open. */
    fun onBack(): Boolean { if (detailMsg != null) { closeDetail(); return true }; return false }
    /**
     * The detail view counts as open exactly while detailMsg is non-null.
     */
    fun isDetailOpen() = detailMsg != null

    /** Single-message read view with actions (Antwort / Nochmal / Löschen / Zurück). */
    private var detailMsg: AprsMessages.Msg? = null
    private var actionSel = 0
    private val actionViews = mutableListOf<View>()
    private val actionIds = mutableListOf<String>()

    /** Antworten an den Peer. */
    var onReply: (String) -> Unit = {}
    /**
     * Receives the peer and the original text so the same message can be sent again.
     */
    var onResend: (String, String) -> Unit = { _, _ -> }
    var onDelete: (AprsMessages.Msg) -> Unit = {}

    /**
     * Rebuilds detailBox from scratch on each open. It shows a direction label, time, scrollable
     * full text, and a row of chips. actionSel resets to 0, so the first chip, reply, is focused.
     */
    private fun openDetail(m: AprsMessages.Msg) {
        detailMsg = m; actionSel = 0
        detailBox.removeAllViews()
        val who = if (m.incoming) "von " else "an "
        detailBox.addView(Theme.tv(context, who + m.peer, 15,
            if (m.incoming) -12656502 else -2103060, true),
            Theme.lp(Theme.MATCH, Theme.WRAP))
        detailBox.addView(Theme.tv(context, Format.clock(m.at), 10, -7362122).apply {
            setPadding(0, Theme.px(2), 0, Theme.px(6)) },
            Theme.lp(Theme.MATCH, Theme.WRAP))
        // Full message text, scrollable.
        detailBox.addView(ScrollView(context).apply {
            isFocusable = false; isFocusableInTouchMode = false
            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            background = Theme.rounded(-16117739, -14536640, 8)
            setPadding(Theme.px(10), Theme.px(9), Theme.px(10), Theme.px(9))
            addView(Theme.tv(context, m.text, 15, -1905424), Theme.lp(Theme.MATCH, Theme.WRAP))
        }, Theme.lp(Theme.MATCH, 0, 1f))
        // Action chips: Antwort · Nochmal (outgoing) · Löschen · Zurück.
        actionViews.clear(); actionIds.clear()
        // Incoming messages get three chips (reply, delete, back); outgoing messages also get
        // resend after reply, giving four.
        val actions = listOf<Pair<String, String>>(
            "reply" to "↩ Antwort") +
            (if (!m.incoming) listOf("resend" to "⤳ Nochmal") else emptyList()) +
            listOf(
            "delete" to "🗑 Löschen", "back" to "◄ Zurück")
        detailBox.addView(Theme.row(context).apply { setPadding(0, Theme.px(6), 0, 0) }.let { r ->
            actions.forEachIndexed { i, (id, lbl) ->
                actionIds.add(id)
                actionViews.add(Theme.tv(context, lbl, 12, -7352072,
                    bold = true, gravity = Gravity.CENTER).apply {
                    setPadding(Theme.px(6), Theme.px(7), Theme.px(6), Theme.px(7))
                    maxLines = 1
                    // TOUCH macht die AKTION: tippen = diese Aktion direkt (kein
                    // Zwischen-Tap nötig); am D-Pad bleibt „OK führt aus".
                    if (Theme.isTouch()) {
                        isClickable = true
                        // Tapping sets the focus index first so doAction resolves this chip's id.
                        setOnClickListener { actionSel = i; doAction() }
                    }
                    r.addView(this, Theme.lp(0, Theme.WRAP, 1f).apply { marginStart = Theme.px(4) })
                })
            }
            r
        }, Theme.lp(Theme.MATCH, Theme.WRAP))
        styleActions()
        frame.visibility = GONE; detailBox.visibility = VISIBLE
    }

    /**
     * Leaves the old chips in detailBox; they are hidden and replaced on the next openDetail.
     */
    private fun closeDetail() {
        detailMsg = null
        detailBox.visibility = GONE; frame.visibility = VISIBLE
    }

    private fun doAction() {
        // The message is captured before closeDetail clears detailMsg, so the callbacks still get
        // its data.
        val m = detailMsg ?: return
        when (actionIds.getOrNull(actionSel)) {
            "reply" -> { closeDetail(); onReply(m.peer) }
            "resend" -> { closeDetail(); onResend(m.peer, m.text) }
            "delete" -> { onDelete(m); closeDetail() }
            else -> closeDetail()                          // back
        }
    }

    private fun styleActions() {
        actionViews.forEachIndexed { i, v -> v.background =
            if (i == actionSel) Theme.rounded(-15584694, -12611640, 6)
            else Theme.rounded(-16117739, -14536640, 6) }
    }

    /**
     * Returns null while a header control is selected, because getOrNull yields null for negative
     * indices.
     */
    fun selectedPeer(): String? = rows.getOrNull(selected)?.peer

    /** Strict: only nudge until selection is fully inside (padded). */
    private fun ensureSelectedVisible() {
        // Uses the row view at the selected index; returns if that child does not exist.
        val v = listBox.getChildAt(selected) ?: return
        // Posted so the row's top and bottom are measured after layout. A zero height means the
        // list is not laid out yet, so nothing moves.
        scroll.post {
            if (scroll.height == 0) return@post
            val top = scroll.scrollY
            val bot = top + scroll.height
            val pad = Theme.px(6)
            // Scrolls only if the row sticks out, leaving a 6 dp margin. Example: scrollY 0,
            // height 300, row bottom 340 gives scrollTo(0, 340-300+pad).
            when {
                v.top < top -> scroll.scrollTo(0, (v.top - pad).coerceAtLeast(0))
                v.bottom > bot -> scroll.scrollTo(0, v.bottom - scroll.height + pad)
            }
        }
    }

    /**
     * Can be called repeatedly with a fresh list. Header pills and the compose row are restyled
     * here, and row backgrounds are set while rows are built.
     */
    fun update(list: List<AprsMessages.Msg>) {
        rows = list
        // Pulls a selection past the end back to the last row. An empty list gives -1, which lands
        // on the compose row.
        if (selected >= list.size) selected = rows.size - 1
        if (selected < -4) selected = -4
        styleCompose(selected == -1)
        stylePill(searchPill, selected == -4)
        stylePill(clearPill, selected == -3)
        stylePill(beaconPill, selected == -2)
        listBox.removeAllViews()
        val unread = list.count { it.incoming && !it.read }
        countTv.text = if (unread > 0) "● $unread neu" else rows.size.toString()
        countTv.setTextColor(if (unread > 0) -12656502 else -7362122)
        // With no messages, listBox holds only the hint. The selection then cycles over -4..-1
        // only, so the hint is never marked.
        if (rows.isEmpty()) {
            // Leere Liste: nur ein Hinweis — die ＋-Zeile darüber dient zum Verfassen.
            listBox.addView(Theme.tv(context, "keine Nachrichten", 11, -7362122)
                .apply { setPadding(0, Theme.px(6), 0, 0) })
            return
        }
        rows.forEachIndexed { i, m -> listBox.addView(row(m, i, i == rows.size - 1)) }
    }

    /** Selection marking only (fast, in place). */
    private fun restyle() {
        stylePill(searchPill, selected == -4)
        stylePill(clearPill, selected == -3)
        stylePill(beaconPill, selected == -2)
        // Only backgrounds change, so no views are rebuilt during navigation.
        for (i in 0 until listBox.childCount) {
            listBox.getChildAt(i)?.background =
                if (i == selected) Theme.rounded(-15584694, -12611640, 5) else null
        }
    }

    /**
     * Builds one card per message with a direction mark, peer, up to three lines of text, the
     * time, and for numbered outgoing messages an ack state.
     */
    private fun row(m: AprsMessages.Msg, index: Int, last: Boolean): View {
        val unread = m.incoming && !m.read
        return Theme.col(context).apply {
            if (index == selected) background = Theme.rounded(-15584694, -12611640, 5)
            addView(Theme.row(context).apply {
                gravity = Gravity.TOP
                setPadding(Theme.px(6), Theme.px(5), Theme.px(6), Theme.px(5))
                val dir = if (m.incoming) "●" else "→"
                // Unread incoming messages are emphasized, read incoming messages use a second
                // color, and outgoing messages use the muted color.
                val dcol = when {
                    unread -> -12656502
                    m.incoming -> -11181968
                    else -> -7362122
                }
                addView(Theme.tv(context, dir, 11, dcol).apply { setPadding(0, 0, Theme.px(7), 0) },
                    Theme.lp(Theme.WRAP, Theme.WRAP))
                addView(Theme.col(context).apply {
                    val peer = if (m.incoming) m.peer else "an ${m.peer}"
                    addView(Theme.tv(context, peer, 14,
                        if (unread) -12656502 else -2103060, true),
                        Theme.lp(Theme.WRAP, Theme.WRAP))
                    addView(Theme.tv(context, m.text, 12,
                        if (unread) -1905424 else -3151627).apply { maxLines = 3 },
                        Theme.lp(Theme.MATCH, Theme.WRAP))
                }, Theme.lp(0, Theme.WRAP, 1f))
                addView(Theme.col(context).apply {
                    gravity = Gravity.END
                    addView(Theme.tv(context, Format.clock(m.at), 10, -7362122, gravity = Gravity.END),
                        Theme.lp(Theme.WRAP, Theme.WRAP))
                    if (!m.incoming && m.msgNo != null) {
                        addView(Theme.tv(context, if (m.acked) "✓ ack" else "…", 10,
                            if (m.acked) -12656502 else -7362122, gravity = Gravity.END),
                            Theme.lp(Theme.WRAP, Theme.WRAP))
                    }
                }, Theme.lp(Theme.WRAP, Theme.WRAP))
            }, Theme.lp(Theme.MATCH, Theme.WRAP))
            // Adds a separator after every row except the last.
            if (!last) addView(View(context).apply { setBackgroundColor(-15458778) },
                Theme.lp(Theme.MATCH, Theme.px(1)))
            // Touch: derselbe Tap wie OK am D-Pad — Nachricht öffnen.
            if (Theme.isTouch()) {
                isClickable = true
                // Taps also move the keyboard selection to this row, so closing the detail leaves
                // the list focused where the tap was.
                setOnClickListener { selected = index; restyle(); rows.getOrNull(index)?.let { openDetail(it) } }
            }
        }
    }
}
