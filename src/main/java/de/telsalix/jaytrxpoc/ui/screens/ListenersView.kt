/*
 * A listener panel with a header line, a close hint, and a scrollable list of rounded rows, one
 * per active station plus an optional web-listener row. The constructor builds the fixed layout
 * once. Each setData call rebuilds only the title, the count and the list contents. A host
 * forwards key presses to scrollRows and assigns onClose. In touch mode, a tap anywhere on the
 * panel calls onClose.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.ui.Theme

/**
 * Panel "ZUHÖRER": zeigt, wer auf der aktuellen Talkgroup bzw. im Einzelruf
 * aktiv ist, dazu die Anzahl der Web-Hörer.
 */
class ListenersView(ctx: Context) : LinearLayout(ctx) {

    /**
     * Single-line with an end ellipsis, so a long talkgroup name is cut off rather than wrapping
     * the header.
     */
    private val titleTv: TextView = Theme.tv(ctx, "👥 ZUHÖRER", 15, 0xFF3EE08A.toInt(), bold = true).apply {
        maxLines = 1
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
    }
    private val countTv: TextView = Theme.tv(ctx, "", 13, 0xFF8FA9B6.toInt(), true, Gravity.END).apply {
        maxLines = 1
        isSingleLine = true
    }
    private val listBox: LinearLayout = Theme.col(ctx)
    private val scroll: ScrollView = ScrollView(ctx).apply {
        isVerticalScrollBarEnabled = true
        overScrollMode = OVER_SCROLL_NEVER
    }
    /**
     * Reused across every setData call instead of being recreated; it holds an empty text until
     * the first call.
     */
    private val emptyTv: TextView = Theme.tv(ctx, "", 13, 0xFF8FA9B6.toInt(), true, Gravity.CENTER)

    /** Wird beim Schließen aufgerufen (im Touch-Modus durch Tippen auf das Panel). */
    var onClose: () -> Unit = {}

    init {
        orientation = VERTICAL
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        setBackgroundColor(0xFF060809.toInt())

        // Kopfzeile: Titel + Count
        val head = Theme.row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        // Width 0 with weight 1 gives the title only the space the count leaves, so the count
        // always stays visible.
        head.addView(titleTv, Theme.lp(0, Theme.WRAP, 1f))
        head.addView(countTv, Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(8) })
        addView(head, Theme.lp(Theme.MATCH, Theme.WRAP))

        // Divider
        addView(View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) },
            Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(7) })

        // Only the hint text depends on the input mode; BACK/OK keys are not handled in this
        // class.
        val hint = if (Theme.isTouch()) "Tippen = schließen" else "BACK/OK = schließen"
        addView(Theme.tv(ctx, hint, 11, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER),
            Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })

        // Liste mit ScrollView in abgerundetem Rahmen
        val box = Theme.col(ctx)
        box.background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 8)
        box.setPadding(Theme.px(9), Theme.px(7), Theme.px(9), Theme.px(7))
        listBox.addView(emptyTv, Theme.lp(Theme.MATCH, Theme.WRAP))
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the list grows in height inside the
        // scroll view.
        scroll.addView(listBox, ViewGroup.LayoutParams(-1, -2))
        // Height 0 with weight 1 bounds the scroll view to the leftover panel height, which is
        // what makes it scroll.
        box.addView(scroll, Theme.lp(Theme.MATCH, 0, 1f))
        addView(box, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(8) })

        // The lambda reads onClose at click time, so assigning onClose after construction still
        // takes effect.
        if (Theme.isTouch()) { isClickable = true; setOnClickListener { onClose() } }
    }

    /**
     * @param entries (call,name)-Paare — leer = niemand aktiv.
     * @param privatePeer wenn gesetzt: Einzelruf-Modus (1:1 mit dem einen Peer),
     *   ohne Web-Hörer-Zeile.
     * @param web Anzahl der Web-Hörer.
     */
    fun setData(tg: Int, tgName: String, entries: List<Pair<String, String>>, privatePeer: String = "", web: Int = 0) {
        // A private peer overrides the talkgroup name; for example, tg 262 with a blank name
        // yields "👥 TG 262".
        titleTv.text = when {
            privatePeer.isNotBlank() -> "👥 Einzelruf · $privatePeer"
            tgName.isNotBlank()      -> "👥 TG $tg · $tgName"
            else                     -> "👥 TG $tg"
        }
        // For example, 3 entries and web 2 give "3 aktiv · 2 Web"; the web count still appears
        // here in private mode.
        countTv.text = if (web > 0) "${entries.size} aktiv · $web Web" else "${entries.size} aktiv"
        // Clearing first also detaches emptyTv, so it can be added again below without already
        // having a parent.
        listBox.removeAllViews()
        // Web-Hörer stehen vorn
        if (web > 0 && privatePeer.isBlank()) {
            listBox.addView(webRow(web), Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
        }
        if (entries.isEmpty()) {
            emptyTv.text = "— niemand aktiv —"
            listBox.addView(emptyTv, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(20) })
        } else entries.forEach {
            listBox.addView(row(it.first, it.second), Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
        }
    }

    /** Scrollt die Liste schrittweise nach unten bzw. oben. */
    fun scrollRows(down: Boolean) {
        // Each call moves the list by one fixed step of 48 scaled px; a negative value scrolls up.
        scroll.smoothScrollBy(0, if (down) Theme.px(48) else -Theme.px(48))
    }

    private fun webRow(n: Int): View {
        val r = Theme.row(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Theme.px(10), Theme.px(9), Theme.px(10), Theme.px(9))
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 6)
        }
        r.addView(Theme.tv(context, "🎧 WEB", 15, 0xFF3EE08A.toInt(), true), Theme.lp(Theme.WRAP, Theme.WRAP))
        // Singular text only for exactly one listener; 0 never reaches here because setData
        // requires web > 0.
        r.addView(Theme.tv(context, if (n == 1) "1 hört im Web" else "$n hören im Web", 12, 0xFF8FA9B6.toInt(), true, Gravity.END),
            Theme.lp(0, Theme.WRAP, 1f))
        return r
    }

    private fun row(call: String, name: String): View {
        val r = Theme.row(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Theme.px(10), Theme.px(9), Theme.px(10), Theme.px(9))
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 6)
        }
        r.addView(Theme.tv(context, "📡 $call", 15, 0xFFCFE8F5.toInt(), true), Theme.lp(Theme.WRAP, Theme.WRAP))
        // The name takes the remaining width and is right-aligned, so names line up at the row's
        // right edge.
        r.addView(Theme.tv(context, name, 12, 0xFF8FA9B6.toInt(), true, Gravity.END), Theme.lp(0, Theme.WRAP, 1f))
        return r
    }
}
