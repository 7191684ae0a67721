/*
 * Builds an SSTV card bitmap at the exact size of mode `m`. The background photo is scaled to fit
 * or fill the card, multiplied by zoom, then shifted by a normalized offset that is clamped so the
 * photo never moves past the card edge. The text lines are sized to 94% of the card width, placed
 * by the layout's text mode and drawn with a contrasting outline. `render` calls `clamp`, which
 * writes the corrected offsets back into the caller's layout. `textRect` reuses the same text
 * calculation, so the box matches the drawn text.
 */
package de.telsalix.jaytrxpoc.sstv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.max

/**
 * Reine (Android-UI-)Logik des SSTV-Karteneditors, AUSSERHALB der
 * Composables: Hintergrund-Transform (Zoom + Offset), exakt `m`-breites
 * Canvas mit Text + Farb-Outline, Klemmen, und Bild → RGB24 für den Encoder.
 */
object SstvCompose {
    // Textfarben.
    val colors: List<SstvTextColor> = listOf(
        SstvTextColor("Gelb", 0xFFFFFF00.toInt()),
        SstvTextColor("Weiß", 0xFFFFFFFF.toInt()),
        SstvTextColor("Rot", 0xFFFF2626.toInt()),
        SstvTextColor("Grün", 0xFF33FF33.toInt()),
        SstvTextColor("Blau", 0xFF4D8CFF.toInt()),
        SstvTextColor("Türkis", 0xFF00FFFF.toInt()),
        SstvTextColor("Orange", 0xFFFF9900.toInt()),
        SstvTextColor("Schwarz", 0xFF000000.toInt()),
    )

    /**
     * `slant` is a width factor: `size * slant` is added to the measured text width to account for
     * slanted glyphs.
     */
    val fonts: List<SstvTextFont> = listOf(
        SstvTextFont("Standard", Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)),
        SstvTextFont("Ohne Serifen", Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)),
        SstvTextFont("Schmal", Typeface.create("sans-serif-condensed", Typeface.BOLD)),
        SstvTextFont("Mit Serifen", Typeface.create(Typeface.SERIF, Typeface.BOLD)),
        SstvTextFont("Filzstift", Typeface.create("casual", Typeface.BOLD)),
        SstvTextFont("Schreibschrift", Typeface.create("cursive", Typeface.BOLD), slant = 0.35f),
    )

    /**
     * A font index out of range falls back to the first font, as the color index does in `render`.
     */
    private fun font(l: SstvLayout): SstvTextFont =
        fonts.getOrElse(l.font) { fonts[0] }

    /**
     * Measuring and drawing both go through this paint, so they use the same typeface and text
     * size.
     */
    private fun paint(size: Float, l: SstvLayout) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = font(l).face
        textSize = size
    }

    /**
     * All values are card pixels; `width` includes the slant and `height` is 1.25 × size per line.
     */
    private class TextLayout(val size: Float, val x: Float, val y: Float, val width: Float, val height: Float)

    private fun textLayout(m: SstvMode, lines: List<String>, l: SstvLayout): TextLayout {
        val w = m.width.toFloat()
        val h = m.height.toFloat()
        /**
         * With no lines, the result is a zero-sized box at the origin that keeps the default size.
         */
        if (lines.isEmpty()) return TextLayout(h / 9f, 0f, 0f, 0f, 0f)
        /**
         * The start size is one ninth of the card height, e.g. 256 / 9 ≈ 28.4.
         */
        var size = h / 9f
        var tw = lines.maxOf { paint(size, l).measureText(it) }
        tw += size * font(l).slant
        val maxTw = w * 0.94f
        /**
         * This shrinks the text in proportion to the overflow. For example, with width 320 the
         * limit is 300.8, so a measured width of 400 multiplies the size by 0.752.
         */
        if (tw > maxTw) size *= maxTw / tw
        /**
         * The text is measured again at the final size so that the stored width and placement
         * match what is drawn.
         */
        tw = lines.maxOf { paint(size, l).measureText(it) }
        tw += size * font(l).slant // Kursiv-Schräge mitrechnen
        val th = size * 1.25f * lines.size
        val x: Float
        val y: Float
        /**
         * Any text mode other than 0 or 1 means free placement.
         */
        when (l.textMode) {
            0 -> { // oben links
                x = size * 0.4f
                y = size * 0.3f
            }
            1 -> { // unten links
                x = size * 0.4f
                // The bottom of the block sits 0.3 × size above the card's lower edge.
                y = h - th - size * 0.3f
            }
            else -> { // frei (tx/ty = normierte Block-Ecke)
                // `maxOf(0f, …)` keeps the clamp range non-empty when the block is wider than the
                // card, since `coerceIn` throws if min exceeds max.
                x = (l.tx * w).coerceIn(0f, maxOf(0f, w - tw))
                y = (l.ty * h).coerceIn(0f, maxOf(0f, h - th))
            }
        }
        return TextLayout(size, x, y, tw, th)
    }

    /** Normierte Text-Bounding-Box (0..1, Zeilen-umschlossen). */
    fun textRect(m: SstvMode, lines: List<String>, l: SstvLayout): RectF {
        val tl = textLayout(m, lines, l)
        // Each value is divided by the card dimensions to give fractions from 0 to 1.
        return RectF(tl.x / m.width, tl.y / m.height, (tl.x + tl.width) / m.width, (tl.y + tl.height) / m.height)
    }

    /** Skalierung des Hintergrunds (fit: einpassen, sonst füllen) mal Zoom. */
    private fun scale(src: Bitmap, m: SstvMode, l: SstvLayout): Float {
        val sx = m.width.toFloat() / src.width
        val sy = m.height.toFloat() / src.height
        // Fit uses the smaller ratio so the whole photo is visible; fill uses the larger one so
        // the card is covered. For a 640×480 photo on a 320×256 card, fit is 0.5 and fill is about
        // 0.533.
        val base = if (l.fit) minOf(sx, sy) else max(sx, sy)
        return base * l.zoom
    }

    /** Offset so klemmen, dass das Bild höchstens bis an den Kartenrand verschoben wird; ohne Bild 0. */
    fun clamp(src: Bitmap?, m: SstvMode, l: SstvLayout) {
        if (src == null) { l.ox = 0f; l.oy = 0f; return }
        val w = m.width.toFloat()
        val h = m.height.toFloat()
        val scale = scale(src, m, l)
        // The limit is half the overhang as a fraction of the card. For example, a 400 px scaled
        // width on a 320 px card gives 0.125; a photo narrower than the card gets 0 and stays
        // centered.
        val maxX = max(0f, (src.width * scale - w) / 2f / w)
        val maxY = max(0f, (src.height * scale - h) / 2f / h)
        l.ox = l.ox.coerceIn(-maxX, maxX)
        l.oy = l.oy.coerceIn(-maxY, maxY)
    }

    /**
     * Komponiertes Karten-Bitmap in exakter `m`-Auflösung (ARGB).
     */
    fun render(src: Bitmap?, m: SstvMode, lines: List<String>, l: SstvLayout): Bitmap {
        val out = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val w = m.width.toFloat()
        val h = m.height.toFloat()
        if (src != null) {
            canvas.drawColor(Color.BLACK)
            // This corrects and stores the offsets in `l` before they are used for drawing.
            clamp(src, m, l)
            val scale = scale(src, m, l)
            val dw = src.width * scale
            val dh = src.height * scale
            // The photo is centered first and then shifted by the offset as a fraction of the card
            // size.
            val dx = (w - dw) / 2f + l.ox * w
            val dy = (h - dh) / 2f + l.oy * h
            canvas.drawBitmap(src, null, RectF(dx, dy, dx + dw, dy + dh), Paint(Paint.FILTER_BITMAP_FLAG))
        } else {
            canvas.drawColor(Color.rgb(13, 46, 82)) // ohne Foto
        }
        val tl = textLayout(m, lines, l)
        val argb = colors.getOrElse(l.color) { colors[0] }.rgb
        val fill = paint(tl.size, l).apply { color = argb; style = Paint.Style.FILL }
        val outline = paint(tl.size, l).apply {
            // Black text gets a white outline so that the outline stays visible.
            color = if (argb == 0xFF000000.toInt()) Color.WHITE else Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = tl.size * 0.12f
        }
        // `ascent()` is negative, so this moves the first baseline down from the top of the block.
        var y = tl.y - fill.ascent() // Baseline aus dem oberen Rand des Textblocks
        for (line in lines) {
            // The outline is drawn first so that the fill covers the inner half of the stroke.
            canvas.drawText(line, tl.x, y, outline)
            canvas.drawText(line, tl.x, y, fill)
            y += tl.size * 1.25f
        }
        return out
    }

    /** Zeilenweises RGB24 für den nativen Encoder. */
    fun rgbOf(b: Bitmap): ByteArray {
        val n = b.width * b.height
        val px = IntArray(n)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        val rgb = ByteArray(n * 3)
        for (i in 0 until n) {
            // `toByte` keeps the low 8 bits, so the shifts yield red, green and blue; alpha is
            // dropped.
            rgb[i * 3] = (px[i] shr 16).toByte()
            rgb[i * 3 + 1] = (px[i] shr 8).toByte()
            rgb[i * 3 + 2] = px[i].toByte()
        }
        return rgb
    }
}
