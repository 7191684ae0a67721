package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import de.telsalix.jaytrxpoc.data.CallNames
import de.telsalix.jaytrxpoc.data.HeardEntry
import de.telsalix.jaytrxpoc.data.LiveTalker
import de.telsalix.jaytrxpoc.data.MonitorStore
import de.telsalix.jaytrxpoc.ui.Format
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.Footer

/**
 * Overview of YOUR buddys. The selected buddy drives the follow action:
 * [onFollow] receives the TG where THAT operator talks (live or last heard).
 *
 * Shows call + first name + current or last-heard TG + last-heard time.
 */
class BuddyListView(ctx: Context) : LinearLayout(ctx) {

    private val countTv = Theme.tv(ctx, "0", 13, 0xFF8FA9B6.toInt(), bold = true, gravity = Gravity.END)
    private val listBox = Theme.col(ctx)

    /** ScrollView wrapping [listBox]: long buddy lists are scrolled instead of overflowing. */
    private val scroll = ScrollView(ctx).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = true
        overScrollMode = View.OVER_SCROLL_NEVER
        // Keeps key focus out of the scroll view and its rows. ▲/▼ move the selection through
        // moveSelection() instead of focus traversal.
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    val footer = Footer(ctx)

    private var buddies: List<String> = emptyList()
    private var followTgs = IntArray(0)

    /** Called with the TG to follow when a row is tapped. */
    var onFollow: (Int) -> Unit = {}

    init {
        orientation = VERTICAL
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        setBackgroundColor(0xFF060809.toInt())
        // header
        val h = Theme.row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        h.addView(
            Theme.tv(ctx, "BUDDYS", 15, 0xFF7FC4F5.toInt(), bold = true),
            Theme.lp(Theme.WRAP, Theme.WRAP)
        )
        // Weight 1 stretches the count across the remaining header width, so the END gravity
        // right-aligns it.
        h.addView(countTv, Theme.lp(0, Theme.WRAP, 1f))
        addView(h, Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) },
            Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(7) })
        addView(
            Theme.tv(ctx, if (Theme.isTouch()) "Tippen = TG folgen" else "OK = TG folgen", 10, 0xFF8FA9B6.toInt())
                .apply { setPadding(Theme.px(2), Theme.px(4), 0, 0) },
            Theme.lp(Theme.MATCH, Theme.WRAP)
        )

        // buddy list in a panel, in a scroll viewport
        val panel = Theme.col(ctx).apply {
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 8)
            setPadding(Theme.px(9), Theme.px(7), Theme.px(9), Theme.px(7))
            scroll.addView(listBox, Theme.lp(Theme.MATCH, Theme.WRAP))
            // A height of 0 with weight 1 lets the scroll view take the panel's remaining height,
            // so long lists scroll.
            addView(scroll, Theme.lp(Theme.MATCH, 0, 1f))
        }
        // Same weighting makes the panel fill the space between the header and the footer.
        addView(panel, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(8) })

        addView(footer, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(8) })
    }

    /** Calls as shown per row (live > heard > online > buddy entry). */
    private var shownCalls: Array<String> = arrayOf()

    /** Buddy the ▲/▼ selection walks over. */
    var selected = 0
        private set

    fun moveSelection(delta: Int) {
        if (buddies.isEmpty()) return
        // Wraps in both directions; adding the size keeps the sum non-negative for a step back.
        // Example: 4 buddies, selected 0, delta -1 gives (0 - 1 + 4) % 4 = 3. A delta below minus
        // the size could still go negative.
        selected = (selected + delta + buddies.size) % buddies.size
        restyle()
        ensureSelectedVisible()
    }

    /** Keep the selected buddy's row inside the scroll viewport. */
    private fun ensureSelectedVisible() {
        // Child index must equal buddy index; update() adds exactly one row per buddy, in order.
        val row = listBox.getChildAt(selected) ?: return
        // Posted so row and scroll positions are read after the pending layout pass. Reading them
        // immediately after a rebuild would give stale or zero values.
        scroll.post {
            if (scroll.height == 0) return@post  // not laid out yet (hidden)
            val top = scroll.scrollY
            val bottom = top + scroll.height
            when {
                // Leaves 6 px above the row and never scrolls above the top.
                row.top < top -> scroll.scrollTo(0, (row.top - Theme.px(6)).coerceAtLeast(0))
                // Scrolls just far enough that the row's bottom plus 6 px is in view.
                row.bottom > bottom -> scroll.scrollTo(0, row.bottom - scroll.height + Theme.px(6))
            }
        }
    }

    /** TG of the selected buddy (live > heard), 0 = not seen. */
    fun selectedFollowTg(): Int = followTgs.getOrElse(selected) { 0 }

    /** Call shown for the selected buddy, empty if none. */
    fun selectedCall(): String = shownCalls.getOrElse(selected) { "" }

    /** @param onlineCallOf buddy → call currently online, or null; @param heardOf → last heard. */
    fun update(
        buddies: List<String>,
        store: MonitorStore,
        now: Long,
        onlineCallOf: (String) -> String?,
        heardOf: (String) -> HeardEntry?
    ) {
        this.buddies = buddies
        // Clamps the selection when the list shrinks; an empty list leaves it at 0.
        if (selected >= buddies.size) selected = (buddies.size - 1).coerceAtLeast(0)
        listBox.removeAllViews()
        // Both arrays are reallocated to the new size before any row is built. row() writes
        // shownCalls and reads followTgs by index.
        followTgs = IntArray(buddies.size)
        shownCalls = Array(buddies.size) { "" }
        if (buddies.isEmpty()) {
            listBox.addView(
                Theme.tv(context, "keine Buddys — im Setup anlegen", 11, 0xFF8FA9B6.toInt())
                    .apply { setPadding(0, Theme.px(6), 0, 0) }
            )
            countTv.text = "0"
            countTv.setTextColor(0xFF8FA9B6.toInt())
            return
        }
        var talkingCount = 0
        var onlineCount = 0
        buddies.forEachIndexed { i, call ->
            val talking = store.activeTalkerFor(call)
            val online = onlineCallOf(call)
            val heard = heardOf(call)
            if (talking != null) talkingCount++
            if (online != null) onlineCount++
            // follow target: the TG where this operator talks (live > last heard)
            followTgs[i] = talking?.tg ?: heard?.tg ?: 0
            listBox.addView(row(call, talking, online, heard, now, i, i == buddies.size - 1))
        }

        // Talking takes precedence over online; with neither, only the buddy total is shown.
        countTv.text = when {
            talkingCount > 0 -> "● $talkingCount spricht"
            onlineCount > 0 -> "● $onlineCount online"
            else -> "${buddies.size}"
        }
        countTv.setTextColor(
            if (talkingCount > 0 || onlineCount > 0) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt()
        )
    }

    /** Re-highlight the selected row without rebuilding. */
    private fun restyle() {
        // Clears every other row's background, so only one row stays highlighted. The non-selected
        // rows never get a background of their own.
        for (i in 0 until listBox.childCount) {
            listBox.getChildAt(i)?.background =
                if (i == selected) Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 5) else null
        }
    }

    private fun row(
        call: String,
        talking: LiveTalker?,
        onlineSvc: String?,
        heard: HeardEntry?,
        now: Long,
        index: Int,
        last: Boolean
    ): View {
        val running = talking != null
        val svc = onlineSvc != null
        val followTg = followTgs.getOrElse(index) { 0 }
        // Prefers the call actually on air, then the last heard call, then the online call, and
        // falls back to the configured buddy entry.
        val shownCall = talking?.call ?: heard?.call ?: onlineSvc ?: call
        if (index < shownCalls.size) shownCalls[index] = shownCall
        // first name for the call; unknown call → empty
        val name = CallNames.firstName(shownCall) ?: ""
        val line = Theme.row(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Theme.px(6), Theme.px(5), Theme.px(6), Theme.px(5))
        }
        line.addView(
            Theme.tv(
                context, "●", 11,
                if (running || svc) 0xFF3EE08A.toInt() else 0xFF556070.toInt()
            ).apply { setPadding(0, 0, Theme.px(7), 0) },
            Theme.lp(Theme.WRAP, Theme.WRAP)
        )
        val callColor = when {
            running -> 0xFF3EE08A.toInt()
            svc -> 0xFFDFE8EC.toInt()
            else -> 0xFF8FA9B6.toInt()
        }
        // call + first name stacked, so the station identity is readable at a glance
        val callCol = Theme.col(context)
        callCol.addView(
            Theme.tv(context, shownCall, 15, callColor, bold = true),
            Theme.lp(Theme.WRAP, Theme.WRAP)
        )
        if (name.isNotBlank()) {
            callCol.addView(Theme.tv(context, name, 11, 0xFFCFE8F5.toInt()), Theme.lp(Theme.WRAP, Theme.WRAP))
        }
        line.addView(callCol, Theme.lp(0, Theme.WRAP, 1f))

        val meta = Theme.col(context).apply { gravity = Gravity.END }
        // heard over DMR: mark the TG so it can be told apart
        val dmrTag = if (heard?.dmr == true && !running) "DMR " else ""
        if (followTg > 0) {
            meta.addView(
                Theme.tv(
                    context, "${dmrTag}TG $followTg", 11,
                    when {
                        running -> 0xFF3EE08A.toInt()
                        dmrTag.isNotEmpty() -> 0xFF8FD0F8.toInt()
                        else -> 0xFF8FA9B6.toInt()
                    },
                    bold = running, gravity = Gravity.END
                ),
                Theme.lp(Theme.WRAP, Theme.WRAP)
            )
        } else {
            meta.addView(
                Theme.tv(context, "Not Seen", 11, 0xFF8FA9B6.toInt(), gravity = Gravity.END),
                Theme.lp(Theme.WRAP, Theme.WRAP)
            )
        }
        // running → on-air since when; otherwise last heard
        val timeLabel = when {
            // The !! cannot fail here because running means talking is non-null.
            running -> Format.speak(now - talking!!.startedAt)
            heard != null -> "zuletzt ${Format.clock(heard.at)}"
            else -> ""
        }
        if (timeLabel.isNotEmpty()) {
            meta.addView(
                Theme.tv(
                    context,
                    timeLabel, 10, if (running) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(), gravity = Gravity.END
                ),
                Theme.lp(Theme.WRAP, Theme.WRAP)
            )
        }
        line.addView(meta, Theme.lp(Theme.WRAP, Theme.WRAP))

        return Theme.col(context).apply {
            // idle rows fade back so ACTIVE buddys read at a glance
            if (!svc && !running) alpha = 0.55f
            if (index == selected) background = Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 5)
            addView(line, Theme.lp(Theme.MATCH, Theme.WRAP))
            // No divider after the last row.
            if (!last) addView(
                View(context).apply { setBackgroundColor(0xFF141E26.toInt()) },
                Theme.lp(Theme.MATCH, Theme.px(1))
            )
            // tap a row = select + follow its TG
            if (Theme.isTouch()) {
                isClickable = true
                setOnClickListener {
                    selected = index
                    restyle()
                    // Reads the TG at tap time, from the array filled by the last update().
                    onFollow(followTgs.getOrElse(index) { 0 })
                }
            }
        }
    }
}
