/*
 * A full-screen image overlay that stays GONE until show() passes a bitmap to the ZoomImageView,
 * scaled to fit, and brings itself to the front. isOpen is read from visibility, so it follows
 * show() and hide(). On touch devices a single tap both hides the overlay and calls onClose.
 * hide() by itself does not call onClose.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import de.telsalix.jaytrxpoc.ui.Theme

/** Full-screen image overlay; on touch devices a single tap closes it. */
class ImageViewer(ctx: Context) : FrameLayout(ctx) {
    private val img  = ZoomImageView(ctx)
    private val hint = Theme.tv(ctx, "", 11, 0xFF8FA9B6.toInt(), true, Gravity.CENTER)
    var onClose: () -> Unit = {}

    val isOpen: Boolean get() = visibility == View.VISIBLE

    init {
        visibility = View.GONE
        setBackgroundColor(0xF0000000.toInt())
        // Being clickable keeps touches from reaching the views under the overlay.
        isClickable = true
        addView(img, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(hint, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { bottomMargin = Theme.px(10) })
        hint.text = if (Theme.isTouch()) "Zwei Finger = zoomen · Doppeltipp · ✕ oder ‹ Zurück" else "‹ Zurück schließt"
        if (Theme.isTouch()) img.onSingleTap = { hide(); onClose() }
    }

    fun show(bmp: Bitmap) {
        img.setBitmapFitted(bmp)
        visibility = View.VISIBLE
        bringToFront()
    }

    /**
     * Clearing the drawable releases the image view's reference to the bitmap while the overlay is
     * hidden.
     */
    fun hide() { visibility = View.GONE; img.setImageDrawable(null) }
}
