/*
 * Shrinks the text size one pixel at a time, starting at maxPx and stopping at minPx (both scaled
 * by Theme.scale), until the text fits the measured width and, if maxHeightPx is positive, that
 * height. The fit runs in onMeasure before super, so the new size applies to the same measure
 * pass.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import de.telsalix.jaytrxpoc.ui.Theme
import kotlin.math.roundToInt

/** Scales text to fit the width and (optionally) a maximum height. */
class AutoFitTextView(ctx: Context) : TextView(ctx) {
    var minPx = 16f
    var maxPx = 46f
    /**
     * maxHeightPx is compared in raw pixels, without Theme.scale.
     */
    var maxHeightPx = 0                  // 0 = width-only
    var safetyPx = 16                    // extra width margin, scaled by Theme.scale
    private val measurePaint = Paint()

    init {
        typeface = Theme.MONO_BOLD
        maxLines = 1
        isSingleLine = true
        includeFontPadding = false
    }

    fun setAutoText(t: String) {
        // Avoid forcing a layout pass when nothing changed.
        if (text?.toString() != t) {
            text = t
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, a spec size of 300 with 10 + 10 padding, and safetyPx 16 at scale 1.5 (24),
        // leaves 256.
        val w = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight - (safetyPx * Theme.scale).roundToInt()
        fitTo(w)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun fitTo(avail: Int) {
        val s = text?.toString() ?: ""
        // With no usable width or no text, the previous size is kept.
        if (avail <= 0 || s.isEmpty()) return
        // A separate paint copied from the view's paint is used for the trial sizes, so the view's
        // own paint never changes mid-loop.
        measurePaint.set(paint)
        val minT = minPx * Theme.scale
        var size = maxPx * Theme.scale
        measurePaint.textSize = size
        // If size starts on a fraction, it can end up to one pixel below minT. For example, with
        // minT 24 and a start of 24.5, the last step gives 23.5.
        while (size > minT &&
            (measurePaint.measureText(s) > avail || lineHeight(measurePaint) > maxHeightPx)
        ) {
            size -= 1f
            measurePaint.textSize = size
        }
        // The size is set only on a change, because setTextSize asks for another layout.
        if (textSize != size) setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    private fun lineHeight(p: Paint): Float {
        // With maxHeightPx 0, -1 > 0 is false, so only the width limits the size.
        if (maxHeightPx <= 0) return -1f
        val fm = p.fontMetrics
        return fm.descent - fm.ascent
    }
}
