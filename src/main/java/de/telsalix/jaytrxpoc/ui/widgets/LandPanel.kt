/*
 * Builds a row of five tab labels above a frame that stacks five list views, with only the
 * selected view visible. The tab index is read from private SharedPreferences under key when the
 * panel is built and written back on each select(). The panel holds no data. refresh(now) asks the
 * Host to fill only the visible view, and picks or follows from the views are passed on to Host
 * methods. Hidden views are therefore not updated until their tab is selected.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.screens.BuddyListView
import de.telsalix.jaytrxpoc.ui.screens.LastheardView
import de.telsalix.jaytrxpoc.ui.screens.ListenersView
import de.telsalix.jaytrxpoc.ui.screens.LiveMonitorView
import de.telsalix.jaytrxpoc.ui.screens.TgListView

/**
 * Kompakter Tab-Block mit Live, Lastheard, Buddy, TG und Zuhörern.
 *
 * Reine Ansicht: die Daten füllt der [Host]. Die Fußleisten der einzelnen Ansichten sind
 * ausgeblendet. Der gewählte [tab] wird pro [key] in SharedPreferences gemerkt.
 */
class LandPanel(
    ctx: Context,
    private val key: String,
    defaultTab: Int,
    private val host: Host,
) : LinearLayout(ctx) {

    /**
     * Callbacks the panel relies on: the on* methods receive user picks, and the fill* methods
     * write data into the matching view.
     */
    interface Host {
        fun onPickTg(tg: Int)
        fun onFollowBuddy(tg: Int)
        fun onPickFromTgList(tg: Int, pc: Boolean)
        fun fillLive(v: LiveMonitorView, now: Long)
        fun fillHeard(v: LastheardView, now: Long)
        fun fillBuddy(v: BuddyListView, now: Long)
        fun fillTg(v: TgListView)
        fun fillListeners(v: ListenersView)
    }

    /**
     * The order must match views and the indices in refresh(): tab i shows labels[i] and views[i].
     */
    private val labels = listOf("Live", "LH", "Buddy", "TG", "👁")

    /**
     * Changed only in init and in select(), both of which clamp it to 0..4.
     */
    var tab: Int = 0
        private set

    private val live = LiveMonitorView(ctx).apply { onPick = { host.onPickTg(it) } }
    private val heard = LastheardView(ctx)
    private val buddy = BuddyListView(ctx).apply { onFollow = { host.onFollowBuddy(it) } }
    private val tgs = TgListView(ctx).apply { onPick = { tg, pc -> host.onPickFromTgList(tg, pc) } }
    /**
     * The listeners view gets an empty close handler because the panel itself cannot be closed.
     */
    private val ear = ListenersView(ctx).apply { onClose = {} }
    private val views = listOf(live, heard, buddy, tgs, ear)

    private val tabViews = ArrayList<TextView>()

    private val prefs = ctx.getSharedPreferences("land_panel", Context.MODE_PRIVATE)

    init {
        // A stale or corrupt stored value is clamped, so 7 becomes 4 and -2 becomes 0.
        tab = prefs.getInt(key, defaultTab).coerceIn(0, labels.lastIndex)
        orientation = VERTICAL
        val row = Theme.row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        labels.forEachIndexed { i, l ->
            val t = Theme.tv(ctx, l, 13, 0xFF8FD0F8.toInt(), bold = true, gravity = Gravity.CENTER).apply {
                setPadding(Theme.px(4), Theme.px(6), Theme.px(4), Theme.px(6))
                isClickable = true
                setOnClickListener { select(i) }
            }
            tabViews += t
            row.addView(t, Theme.lp(0, Theme.WRAP, 1f).apply {
                // Leaves a gap after every tab except the last, so the row ends flush with the
                // edge.
                marginEnd = if (i < labels.lastIndex) Theme.px(4) else 0 })
        }
        addView(row, Theme.lp(Theme.MATCH, Theme.WRAP))
        val stack = FrameLayout(ctx)
        // ListenersView has no branch here, so its footer stays visible.
        views.forEach { v ->
            // Fuß je Ansicht ausblenden
            when (v) {
                is LiveMonitorView -> v.footer.visibility = GONE
                is LastheardView -> v.footer.visibility = GONE
                is BuddyListView -> v.footer.visibility = GONE
                is TgListView -> v.footer.visibility = GONE
            }
            // -1 is MATCH_PARENT, so all five views overlap at the same size and visibility alone
            // decides which one shows.
            stack.addView(v, FrameLayout.LayoutParams(-1, -1))
        }
        // Height 0 with weight 1 lets the stack fill whatever height the tab row leaves.
        addView(stack, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(4) })
        applyTab()
    }

    fun select(i: Int) {
        tab = i.coerceIn(0, labels.lastIndex)
        // apply() saves asynchronously, so the new tab is remembered without blocking the UI
        // thread.
        prefs.edit().putInt(key, tab).apply()
        applyTab()
        // Fills the new tab at once, so it does not show stale content until the next periodic
        // refresh.
        refresh(System.currentTimeMillis())
    }

    private fun applyTab() {
        views.forEachIndexed { i, v -> v.visibility = if (i == tab) VISIBLE else GONE }
        tabViews.forEachIndexed { i, t ->
            t.background = if (i == tab) Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 6)
                else Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 6)
            t.setTextColor(if (i == tab) 0xFFE2ECF0.toInt() else 0xFF8FA9B6.toInt())
        }
    }

    fun refresh(now: Long) {
        when (tab) {
            0 -> host.fillLive(live, now)
            1 -> host.fillHeard(heard, now)
            2 -> host.fillBuddy(buddy, now)
            // The TG and listener views take no timestamp, so now is not passed on.
            3 -> host.fillTg(tgs)
            4 -> host.fillListeners(ear)
        }
    }
}
