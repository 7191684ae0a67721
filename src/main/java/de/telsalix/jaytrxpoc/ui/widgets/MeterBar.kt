/*
 * Draws a horizontal level bar: a dark rounded background, with the part up to level times the
 * width filled by a gradient. The gradient always spans the full width and is clipped to the
 * filled part, so the colour at any point depends on its position and not on the level. Because
 * the gradient endpoints depend on width, the shader is rebuilt whenever the size or the mode
 * changes.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** S-Meter / VU: level 0..1 als Farbverlauf. Beim S-Meter ist der ungefüllte Rest dunkelrot hinterlegt. */
class MeterBar(ctx: Context) : View(ctx) {
    enum class Mode { S_METER, VU }

    /**
     * Clamped and redrawn on every set, so 1.3 is shown as 1.0 and -0.2 as 0.
     */
    var level: Float = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    var mode: Mode = Mode.S_METER
        set(v) { field = v; buildShader(); invalidate() }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF10161C.toInt() }
    private val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2A1012.toInt() }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val radius = 2f

    private fun buildShader() {
        // Width is 0 before the first layout; using at least 1 avoids a gradient of zero length.
        val w = width.toFloat().coerceAtLeast(1f)
        fillPaint.shader = if (mode == Mode.S_METER) {
            // S-Meter: blau → grün → gelb
            LinearGradient(0f, 0f, w, 0f,
                intArrayOf(0xFF1A3AD6.toInt(), 0xFF12A35A.toInt(), 0xFF6FD11D.toInt(), 0xFFE0C020.toInt()),
                floatArrayOf(0f, 0.45f, 0.70f, 1f), Shader.TileMode.CLAMP)
        } else {
            // VU: grün → gelb → rot
            LinearGradient(0f, 0f, w, 0f,
                intArrayOf(0xFF12A35A.toInt(), 0xFF6FD11D.toInt(), 0xFFE0C020.toInt(), 0xFFE24B4A.toInt()),
                floatArrayOf(0f, 0.55f, 0.78f, 1f), Shader.TileMode.CLAMP)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); buildShader() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, radius, radius, bgPaint)

        // Example: level 0.5 on a 200 px bar fills 100 px.
        val filled = level * w
        // S-Meter: dunkelroter Streifen über den ungefüllten Rest
        if (mode == Mode.S_METER && filled < w) {
            rect.set(filled, 0f, w, h)
            canvas.drawRoundRect(rect, radius, radius, redPaint)
        }
        if (filled > 0f) {
            canvas.save()
            // Clipping instead of shrinking the rect keeps the colours fixed to their positions,
            // so the right end of the fill is cut square rather than rounded.
            canvas.clipRect(0f, 0f, filled, h)
            rect.set(0f, 0f, w, h)
            canvas.drawRoundRect(rect, radius, radius, fillPaint)
            canvas.restore()
        }
    }
}
