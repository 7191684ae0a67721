/*
 * Draws a fixed-size pill switch whose track colour and knob side follow `on`; assigning `on`
 * triggers a redraw.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import de.telsalix.jaytrxpoc.ui.Theme

class ToggleSwitch(ctx: Context) : View(ctx) {
    var on = false
        set(v) { field = v; invalidate() }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG)
    private val knob  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val rect  = RectF()
    private val W = Theme.px(40); private val H = Theme.px(20)
    /**
     * The size is always W×H, whatever the parent allows.
     */
    override fun onMeasure(wms: Int, hms: Int) = setMeasuredDimension(W, H)
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        track.color = if (on) 0xFF3F8FC8.toInt() else 0xFF3A424C.toInt()
        rect.set(0f, 0f, w, h); c.drawRoundRect(rect, h/2, h/2, track)
        // A centre h/2 from an edge puts the knob at the rounded end; a radius 2 px smaller leaves
        // a rim of track visible.
        val kx = if (on) w - h/2 else h/2
        c.drawCircle(kx, h/2, h/2 - Theme.px(2), knob)
    }
}
