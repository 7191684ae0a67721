/*
 * Builds the touch control strip and picks one of two layouts once, at construction, from the
 * landscape flag. In portrait it holds a PTT row with a lock/eye stack, an info bar laid over it
 * and a row of three nav pills. In landscape it holds only a PTT frame with the lock/eye stack at
 * the top end, and the nav pills come from buildLandscapePills. Lock and eye exist twice, beside
 * the PTT and in the compact bar, and every setter updates both copies so setCompact can switch
 * between them. Each button reports through the nullable listener, so events are dropped while
 * none is set.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import de.telsalix.jaytrxpoc.hw.PocKeys
import de.telsalix.jaytrxpoc.ui.Theme

/**
 * Touch control group: PTT button, lock and listener-eye buttons and nav pills.
 * Its events are delivered through [Listener].
 */
class TouchControls(ctx: Context) : LinearLayout(ctx) {

    /**
     * Callbacks for the host. PTT down and up come from PttButton, the eye fires on click, the
     * lock fires only on long press, and the pills fire on click.
     */
    interface Listener {
        fun tPttDown()
        fun tPttUp()
        fun tMenu()
        fun tView()
        fun tBuddy()
        fun tLock()
        fun tEye()
    }
    /**
     * The listener is read when each event fires, not when the view is built, so it can be set or
     * replaced after construction.
     */
    var listener: Listener? = null

    // Bars only: the PTT row and the compact bar stay hidden.
    private var barsOnly = false

    /**
     * With true, both rows are hidden at once. With false, only the flag is cleared, and
     * visibility is recomputed on the next setCompact call.
     */
    fun setBarsOnly(on: Boolean) {
        barsOnly = on
        if (on) { pttRow.visibility = GONE; compactBar.visibility = GONE }
    }

    val ptt = PttButton(ctx).apply {
        onDown = { listener?.tPttDown() }
        onUp = { listener?.tPttUp() }
    }
    /**
     * Both init branches assign this, as a FrameLayout in landscape or a LinearLayout in portrait;
     * setCompact and lockView read its visibility.
     */
    private lateinit var pttRow: View
    private val lockBtn: TextView
    private val eyeBtn: TextView
    // Compact mode: own bar above the PTT row
    private lateinit var compactBar: LinearLayout
    private val compactLock: TextView
    private val compactEye: TextView
    val infoBar = InfoBar(ctx)

    /**
     * Read once, so the layout built in init stays fixed for this instance even if orientation
     * changes later.
     */
    private val land = Theme.isLandscape()
    /**
     * The side of the square PTT, passed through Theme.px when laid out.
     */
    private val pttSize = if (land) 92 else 118

    init {
        orientation = VERTICAL
        gravity = if (land) Gravity.CENTER else Gravity.CENTER_HORIZONTAL
        // Transparent in landscape, dark translucent in portrait.
        setBackgroundColor(if (land) 0x00000000 else 0xe6070a0f.toInt())
        setPadding(Theme.px(if (land) 4 else 10), Theme.px(if (land) 4 else 8),
                   Theme.px(if (land) 4 else 10), Theme.px(if (land) 4 else 10))

        // icon buttons: centered, tinted, text size in pixels
        fun iconBtn(size: Float) = TextView(ctx).apply {
            gravity = Gravity.CENTER; setTextColor(0xffcfe8f5.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.fpx(size))
        }
        // The eye starts GONE and appears only once setListenerCount gets a count of zero or more.
        eyeBtn = iconBtn(16f).apply {
            text = "👁"; visibility = GONE; setClickable(true)
            setOnClickListener { listener?.tEye() }
        }
        lockBtn = iconBtn(16f).apply {
            // Only a long press reaches tLock, and a plain tap does nothing; returning true
            // consumes the long press.
            text = "🔓"; isLongClickable = true // long press = lock
            setOnLongClickListener { listener?.tLock(); true }
        }
        compactEye = iconBtn(17f).apply {
            text = "👁"; visibility = GONE; setClickable(true)
            setOnClickListener { listener?.tEye() }
        }
        compactLock = iconBtn(17f).apply {
            text = "🔓"; isLongClickable = true
            setOnLongClickListener { listener?.tLock(); true }
        }

        // Compact lock/eye bar above the PTT row.
        compactBar = LinearLayout(ctx).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER; visibility = GONE
            addView(compactLock, LayoutParams(Theme.px(50), Theme.px(38)))
            addView(compactEye, LayoutParams(Theme.px(50), Theme.px(38)).apply { marginStart = Theme.px(24) })
        }
        // Added first, so in this vertical layout the compact bar sits above whatever PTT row
        // follows.
        addView(compactBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // infoBar is not added to this view in this branch.
        if (land) {
            val eyeStack = LinearLayout(ctx).apply {
                orientation = VERTICAL; gravity = Gravity.END
                addView(lockBtn, LayoutParams(Theme.px(56), Theme.px(48)))
                addView(eyeBtn, LayoutParams(Theme.px(56), Theme.px(48)).apply { topMargin = Theme.px(6) })
            }
            pttRow = FrameLayout(ctx).apply {
                addView(ptt, FrameLayout.LayoutParams(Theme.px(pttSize), Theme.px(pttSize), Gravity.CENTER))
                addView(eyeStack, FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.TOP))
            }
            // MATCH_PARENT height lets the centered PTT sit in the middle of all the space the
            // parent gives.
            addView(pttRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // In landscape the nav pills come from buildLandscapePills.
        } else {
            // Portrait: lock/eye stack beside the large PTT.
            val eyeStack = LinearLayout(ctx).apply {
                orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                addView(eyeBtn, LayoutParams(Theme.px(44), Theme.px(40)))
                addView(lockBtn, LayoutParams(Theme.px(44), Theme.px(40)).apply { topMargin = Theme.px(8) })
            }
            pttRow = LinearLayout(ctx).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER
                addView(eyeStack, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                addView(ptt, LayoutParams(Theme.px(pttSize), Theme.px(pttSize)).apply { marginStart = Theme.px(12) })
                // This empty 56-wide spacer roughly offsets the 44-wide eye stack plus the 12
                // margin, so the PTT sits near the horizontal center.
                addView(View(ctx), LayoutParams(Theme.px(56), Theme.px(40))) // balance
            }
            // Info bar overlays the bottom edge of the PTT row.
            val pttArea = FrameLayout(ctx).apply {
                addView(pttRow, FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                // Added after pttRow, so it is drawn on top of the row's bottom edge.
                addView(infoBar, FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM).apply { setMargins(Theme.px(4), 0, Theme.px(4), 0) })
            }
            addView(pttArea, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(LinearLayout(ctx).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(pill("≡  Menü") { listener?.tMenu() }, weightParams(1f))
                // Weights of 1, 1.2 and 1 give Main 1.2/3.2, about 37.5% of the width after
                // margins, and each side pill 31.25%.
                addView(pill("⌂  Main") { listener?.tView() }, weightParams(1.2f))
                addView(pill("★  Fav") { listener?.tBuddy() }, weightParams(1f))
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Theme.px(8) })
        }
        // This runs after every button is built, so it overrides their initial visibility;
        // setListenerCount also returns early here, so the eyes stay hidden.
        if (PocKeys.IS_T320) {
            // T320: no lock / listener eye.
            lockBtn.visibility = GONE; eyeBtn.visibility = GONE
            compactLock.visibility = GONE; compactEye.visibility = GONE
        }
    }

    /** Layout params for a landscape nav pill. */
    private fun landscapePillParams() = LinearLayout.LayoutParams(0, Theme.px(34), 1f).apply {
        marginStart = Theme.px(5); marginEnd = Theme.px(5)
    }

    /** Builds the nav pill row; withView=false → without Main. */
    fun buildLandscapePills(withView: Boolean) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(pill("≡  Menü") { listener?.tMenu() }, landscapePillParams())
        if (withView) addView(pill("⌂  Main") { listener?.tView() }, landscapePillParams())
        addView(pill("★  Fav") { listener?.tBuddy() }, landscapePillParams())
    }

    /** Compact: hides the PTT row and shows the compact bar (unless bars only). */
    fun setCompact(compact: Boolean) {
        // For example, compact=true with barsOnly=false hides pttRow and shows compactBar; with
        // barsOnly=true, both stay GONE whatever compact is.
        pttRow.visibility = if (compact || barsOnly) GONE else VISIBLE
        compactBar.visibility = if (compact && !barsOnly) VISIBLE else GONE
    }

    /**
     * These forward to PttButton; the delay in Int milliseconds is widened to Long for armMs.
     */
    fun setOnline(online: Boolean) { ptt.setOnline(online) }
    fun setPttToggle(t: Boolean) { ptt.toggle = t }
    fun setPttDelay(ms: Int) { ptt.armMs = ms.toLong() }

    /** Listener count (>0) shown next to 👁; a negative count hides the eye. */
    fun setListenerCount(n: Int) {
        if (PocKeys.IS_T320) return
        val vis = if (n < 0) GONE else VISIBLE
        // A count of 3 shows "👁3", 0 shows a bare eye and -1 hides both eyes.
        val txt = if (n > 0) "👁$n" else "👁"
        eyeBtn.visibility = vis; eyeBtn.text = txt
        compactEye.visibility = vis; compactEye.text = txt
    }
    /** Visible lock button (full or compact), or null. */
    fun lockView(): View? = when {
        // The full lock is chosen only when it and its row are both VISIBLE; on a T320 both locks
        // are GONE, so the result is null.
        lockBtn.visibility == VISIBLE && pttRow.visibility == VISIBLE -> lockBtn
        compactLock.visibility == VISIBLE -> compactLock
        else -> null
    }
    /** Lock state: 🔒 / 🔓 on both lock buttons, passed on to the PTT. */
    fun setLocked(locked: Boolean) {
        // Both labels and the PTT's locked flag are set in one call, so the two lock buttons and
        // the PTT stay in agreement.
        lockBtn.text = if (locked) "🔒" else "🔓"
        compactLock.text = if (locked) "🔒" else "🔓"
        ptt.locked = locked
    }

    /**
     * Zero width with a weight shares the portrait pill row by weight, at a fixed height of 40
     * before Theme.px.
     */
    private fun weightParams(w: Float) = LinearLayout.LayoutParams(0, Theme.px(40), w).apply {
        marginStart = Theme.px(4); marginEnd = Theme.px(4)
    }

    /**
     * Each call makes a new bold, rounded pill whose click runs onTap, which in turn calls the
     * listener.
     */
    private fun pill(label: String, onTap: () -> Unit) = TextView(context).apply {
        text = label; gravity = Gravity.CENTER; setTextColor(0xffe8f0f4.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.fpx(13f)); typeface = Typeface.DEFAULT_BOLD
        background = Theme.rounded(0xff161d28.toInt(), 0xff2c3646.toInt(), 8)
        isClickable = true
        setOnClickListener { onTap() }
    }
}
