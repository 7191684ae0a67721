/*
 * Turns horizontal drags over its children into left or right swipe callbacks, while vertical
 * drags and drags that start over a horizontally scrollable view stay with the children.
 * onInterceptTouchEvent stores the DOWN position and takes over the gesture once movement past the
 * touch slop is mostly horizontal. onTouchEvent then gets the rest of the gesture, reusing those
 * stored coordinates, and fires a callback on UP.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import kotlin.math.abs

/**
 * Tab-Swipe: links/rechts wischen wechselt Mode-Tabs. Horizontal wischbare
 * Kinder scrollen stattdessen selbst.
 */
class SwipeContainer(ctx: Context) : FrameLayout(ctx) {
    var onSwipeLeft:  () -> Unit = {}
    var onSwipeRight: () -> Unit = {}
    /**
     * When false, both touch methods return false at once, so children get every event and no
     * callback fires.
     */
    var enabledSwipe = true

    private var downX = 0f; private var downY = 0f
    /**
     * The direction is decided once per gesture, at the first movement beyond the slop.
     */
    private var decided = false; private var horizontal = false
    private var overScroller = false
    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
    /**
     * Example: with a slop of 8 px, a swipe needs more than 32 px of horizontal travel.
     */
    private val threshold = touchSlop * 4f

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (!enabledSwipe) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; decided = false; horizontal = false
                // Raw screen coordinates are needed because the check compares them with
                // getLocationOnScreen.
                overScroller = hitsHorizontalScroller(this, e.rawX.toInt(), e.rawY.toInt())
            }
            MotionEvent.ACTION_MOVE -> {
                // Eigenes horizontales Scrollen hat Vorrang:
                // KEIN Intercept für den Rest der Geste, sobald eine
                // horizontale Scroll-Liste unter dem DOWN liegt.
                if (overScroller) return false
                val dx = e.x - downX; val dy = e.y - downY
                if (!decided && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    decided = true
                    // Example: dx 20 and dy 15 gives 20 > 19.5, so the drag counts as horizontal;
                    // with dy 16 it does not.
                    horizontal = abs(dx) > abs(dy) * 1.3f
                }
                // Returning true cancels the child and routes the remaining events, including UP,
                // to onTouchEvent.
                if (horizontal) return true
            }
        }
        return false
    }

    /** true wenn unter rawX/rawY ein sichtbares HorizontalScrollView liegt,
     *  das per canScrollHorizontally(+1/-1) noch scrollen kann; die
     *  Kind-Views werden rekursiv geprüft. */
    private val hitLoc = IntArray(2)
    private fun hitsHorizontalScroller(v: View, x: Int, y: Int): Boolean {
        if (v.visibility != VISIBLE) return false
        v.getLocationOnScreen(hitLoc)
        if (x < hitLoc[0] || y < hitLoc[1] ||
            x > hitLoc[0] + v.width || y > hitLoc[1] + v.height) return false
        // A scroller whose content fits cannot scroll either way, so swipes over it still switch
        // tabs.
        if (v is HorizontalScrollView &&
            (v.canScrollHorizontally(1) || v.canScrollHorizontally(-1))) return true
        if (v is ViewGroup) for (i in 0 until v.childCount)
            if (hitsHorizontalScroller(v.getChildAt(i), x, y)) return true
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!enabledSwipe) return false
        when (e.actionMasked) {
            // Only reached when no child took the DOWN, so swipes over empty areas still work.
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y }
            MotionEvent.ACTION_UP -> {
                val dx = e.x - downX
                if (abs(dx) > threshold) { if (dx < 0) onSwipeLeft() else onSwipeRight() }
            }
        }
        return true
    }
}
