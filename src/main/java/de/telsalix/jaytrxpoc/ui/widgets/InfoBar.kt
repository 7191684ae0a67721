/*
 * A horizontal status strip that stays hidden until show() fills in its icon, heading and status
 * text and then reveals it; hide() collapses it again. One colour passed to show() tints the icon,
 * the status text and the rounded border. The right-hand view has two roles. On touch devices it
 * is a red button that runs the callback stored by the latest show(). Otherwise it only shows a
 * grey key hint, or it is collapsed when that hint is blank.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.ui.Theme

/**
 * Info-Leiste mit Zustandsanzeige.
 *
 * - farbiges Symbol links,
 * - daneben ein kleiner Vorspann und darunter ein großer, sofort lesbarer Zustandstext
 *   in der übergebenen Farbe,
 * - auf Touch rechts ein Bildschirmknopf; auf Fernbedienung ein kleiner grauer Tastenhinweis.
 *
 * Bis zum ersten [show] ist die Leiste ausgeblendet.
 */
class InfoBar(ctx: Context) : LinearLayout(ctx) {

    private val icon = Theme.tv(ctx, "", 13, 0xFF3EE08A.toInt(), gravity = Gravity.CENTER)
    private val small = Theme.tv(ctx, "", 8, 0xFF8FA9B6.toInt(), bold = true).apply { maxLines = 1 }
    /**
     * Kept to one line and cut off with an ellipsis, so a long status text cannot change the bar's
     * height.
     */
    private val big = Theme.tv(ctx, "", 12, 0xFF3EE08A.toInt(), bold = true).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    private val button = Theme.tv(ctx, "", 11, 0xFFE2ECF0.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        background = Theme.rounded(0xFFE24B4A.toInt(), null, 6)
        setPadding(Theme.px(9), Theme.px(4), Theme.px(9), Theme.px(4))
        // Never takes focus, so remote D-pad navigation cannot land on it; on those devices it is
        // only a label.
        isFocusable = false; isFocusableInTouchMode = false
    }

    /**
     * A no-op until the first show(), so a click before then does nothing.
     */
    private var onAction: () -> Unit = {}

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Theme.px(8), Theme.px(3), Theme.px(6), Theme.px(3))
        // GONE rather than INVISIBLE, so the bar takes no layout space until shown.
        visibility = GONE
        addView(icon, LayoutParams(Theme.WRAP, Theme.WRAP).apply { marginEnd = Theme.px(6) })
        addView(LinearLayout(ctx).apply {
            orientation = VERTICAL
            addView(small, LinearLayout.LayoutParams(Theme.MATCH, Theme.WRAP))
            addView(big, LinearLayout.LayoutParams(Theme.MATCH, Theme.WRAP))
        }, LayoutParams(0, Theme.WRAP, 1f))
        addView(button, LayoutParams(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(8) })
        // The listener reads onAction at click time, so each later show() swaps the action without
        // registering again.
        if (Theme.isTouch()) button.setOnClickListener { onAction() }
        button.isFocusable = false
    }

    /**
     * [touchLabel] = Beschriftung des Bildschirmknopfs auf Touch, [keyHint] = der kleine graue Tastenhinweis
     * auf Fernbedienung
     */
    fun show(
        iconText: String,
        smallText: String,
        bigText: String,
        color: Int,
        touchLabel: String,
        keyHint: String,
        action: () -> Unit,
    ) {
        icon.text = iconText; icon.setTextColor(color)
        small.text = smallText
        big.text = bigText; big.setTextColor(color)
        // Rebuilt on every call so the border always matches the colour of the current status.
        background = Theme.rounded(0xFF0A1015.toInt(), color, 10, 2)
        onAction = action
        if (Theme.isTouch()) {
            button.text = touchLabel; button.visibility = VISIBLE
        } else if (keyHint.isNotBlank()) {
            button.text = keyHint; button.background = null; button.setTextColor(0xFF8FA9B6.toInt())
            button.visibility = VISIBLE
        } else button.visibility = GONE
        visibility = VISIBLE
    }

    fun hide() { visibility = GONE }
}
