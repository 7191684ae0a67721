/*
 * A bottom bar with two equal-width 36 px cards, MENU and an alternate label, separated by a 6 px
 * spacer. update() swaps the alternate label and switches its highlighted style on or off, while
 * the MENU card always gets the inactive style.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import de.telsalix.jaytrxpoc.ui.Theme

/** Footer with a MENU card and an alternate-label card that lights up when active. */
class Footer(ctx: Context) : LinearLayout(ctx) {
    private val menuCard = card("MENU", false)
    private val altCard  = card("LH", true)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(menuCard, LayoutParams(0, Theme.px(36), 1f))
        addView(spacer())
        addView(altCard, LayoutParams(0, Theme.px(36), 1f))
    }

    private fun spacer(): TextView = TextView(context).apply {
        layoutParams = LayoutParams(Theme.px(6), Theme.px(36))
    }

    private fun card(text: String, active: Boolean): TextView =
        Theme.tv(context, text, 13, if (active) 0xFF8FD0F8.toInt() else 0xFFAEBFCA.toInt(), true, Gravity.CENTER_HORIZONTAL).also {
            // With top padding only and horizontal centring, the label sits near the top edge of
            // the flat-bottomed card.
            it.setPadding(0, Theme.px(8), 0, 0)
            applyStyle(it, active)
        }

    private fun applyStyle(tv: TextView, active: Boolean) {
        // Top corners rounded, bottom flat
        tv.background = Theme.roundedCorners(
            if (active) 0xFF12324A.toInt() else 0xFF0C1116.toInt(),
            if (active) 0xFF3F8FC8.toInt() else 0xFF2A3540.toInt(),
            8, 8, 0, 0
        )
        tv.setTextColor(if (active) 0xFF8FD0F8.toInt() else 0xFFAEBFCA.toInt())
    }

    /**
     * Both cards are restyled on each call; the MENU card always goes back to inactive.
     */
    fun update(altLabel: String, onAlt: Boolean) {
        altCard.text = altLabel
        applyStyle(altCard, onAlt)
        applyStyle(menuCard, false)
    }
}
