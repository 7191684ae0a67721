package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.widget.TextViewCompat

import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.Theme.MATCH
import de.telsalix.jaytrxpoc.ui.Theme.WRAP
import de.telsalix.jaytrxpoc.ui.Theme.px

/**
 * Status-Banner: dunkler, abgerundeter Kasten mit farbigem Titel und Unterzeile, oben zentriert.
 *
 * Der Root-Frame ist nur klickbar, solange der Banner per Tap schließbar ist oder eine Aktion
 * trägt; sonst nimmt er keine Touches an.
 */
class Overlay(ctx: Context) : FrameLayout(ctx) {
    private val title  = Theme.tv(ctx, "", 18, 0xFF8FD0F8.toInt(), true, Gravity.CENTER)
    private val subtitle = Theme.tv(ctx, "", 14, 0xFFE2ECF0.toInt(), gravity = Gravity.CENTER)
    private val handler = Handler(Looper.getMainLooper())
    private val box: LinearLayout

    init {
        // Transparenter Hintergrund; der Kasten sitzt oben zentriert.
        setBackgroundColor(Color.TRANSPARENT)
        // Anfangs verborgen und nicht klickbar.
        visibility = GONE
        // The root frame fills the parent with a transparent background. While it is not
        // clickable, touches outside the box reach the views below.
        isClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
        box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(px(16), px(10), px(16), px(10))
        }
        // Titel einzeilig; die Schriftgröße passt sich per Auto-Size der Breite an,
        // die Box-Breite setzt onSizeChanged().
        title.maxLines = 1
        // The one-line title shrinks in steps of px(1), from px(20) down to px(11). The step is
        // kept at least 1 because auto-size rejects a zero granularity.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            title, px(11), px(20), px(1).coerceAtLeast(1), android.util.TypedValue.COMPLEX_UNIT_PX)
        box.addView(title, LinearLayout.LayoutParams(MATCH, WRAP))
        box.addView(subtitle, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = px(3) })
        addView(box, LayoutParams(MATCH, WRAP).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = px(48)
        })
    }

    /** Banner-Breite nachziehen: verfügbare Breite abzüglich Rand, höchstens px(560). */
    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int,
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        val lp = box.layoutParams as LayoutParams
        // Example with px(n) = 2n: w = 1080 gives 1032, and w = 1300 gives 1252, which is capped
        // to 1120.
        val width = (w - px(12) * 2).coerceAtMost(px(560))
        // Assigning layoutParams requests a new layout, so it is only done when the width actually
        // changes.
        if (lp.width != width) {
            lp.width = width
            box.layoutParams = lp
        }
    }

    /**
     * @param dismissable Ein Tap auf den Banner schließt ihn.
     * @param onTap Aktion, die nach dem Schließen per Tap ausgeführt wird.
     */
    fun show(
        titleText: String,
        subtitleText: String,
        green: Boolean,
        autoHideMs: Long,
        dismissable: Boolean = false,
        onTap: (() -> Unit)? = null,
    ) {
        title.text = titleText
        title.setTextColor(
            if (green) {
                0xFF3EE08A.toInt()
            } else {
                0xFF8FD0F8.toInt()
            },
        )
        subtitle.text = subtitleText
        subtitle.visibility = if (subtitleText.isNullOrBlank()) GONE else VISIBLE
        box.background =
            Theme.rounded(
                0xF70A1015.toInt(),
                if (green) {
                    0xFF3EE08A.toInt()
                } else {
                    0xFF8FD0F8.toInt()
                },
                12,
                2,
            )
        // Root nur klickbar, wenn der Banner eine Aktion trägt oder per Tap schließbar ist.
        setOnClickListener(
            if (onTap != null) {
                // Hide first, so onTap can call show() again without the new banner being hidden
                // right after.
                View.OnClickListener {
                    hide()
                    onTap()
                }
            } else if (dismissable) {
                View.OnClickListener { hide() }
            } else {
                null
            },
        )
        // This must come after setOnClickListener, which marks the view clickable even when it is
        // passed null.
        isClickable = dismissable || onTap != null
        if (Theme.isTouch()) {
            // On touch devices a tap on the box always hides it and runs onTap, even when
            // dismissable is false.
            box.setOnClickListener {
                hide()
                onTap?.invoke()
            }
            // Box nimmt keinen Fokus.
            box.isFocusable = false
            box.isFocusableInTouchMode = false
        }
        // Einblend-Animation nur, wenn der Banner vorher verborgen war.
        val wasHidden = visibility != VISIBLE
        bringToFront()
        visibility = VISIBLE
        if (wasHidden) {
            box.alpha = 0f
            box.translationY = -px(24).toFloat()
            box
                .animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180)
                .start()
        }
        // Drops the timer of an earlier show() so it cannot hide this banner. With autoHideMs <= 0
        // the banner stays until hide().
        handler.removeCallbacksAndMessages(null)
        if (autoHideMs > 0) handler.postDelayed({ hide() }, autoHideMs)
    }

    fun hide() {
        handler.removeCallbacksAndMessages(null)
        visibility = GONE
    }

    fun isShowing(): Boolean = visibility == VISIBLE
}
