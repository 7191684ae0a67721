/*
 * Draws an APRS station map centred on the device's own position and adds a detail card for the
 * selected station. The view stacks a title/info row, a FrameLayout that holds a custom-drawn
 * canvas with the card overlaid on it, a selection line and the footer. setData feeds in the own
 * position and the station rows. zoom, moveSelection, pinch, pan, tap and clearSelection change
 * zoomIdx, zoomFine, panX/panY or selected, then refresh the labels and invalidate the canvas.
 * drawMap and pickAt build the same centre and px-per-km scale and share project, which returns
 * its result through the projX/projY fields. Optional slippy-map tiles come from TileCache and are
 * drawn underneath.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.data.AprsStore
import de.telsalix.jaytrxpoc.data.AprsSymbols
import de.telsalix.jaytrxpoc.data.TileCache
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.Footer
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.tan

/**
 * APRS-Map: zentriert auf die EIGENE Position, Stationen relativ dazu.
 * WYSIWYG: gezeichnet wird nur wenn eigene Position bekannt ist (sonst klarer Hinweis).
 * Touch: Pinch-Zoom, Panning, Station antippen → Detailkarte.
 */
class AprsMapView(ctx: Context) : LinearLayout(ctx) {

    val footer = Footer(ctx)
    private val title = Theme.tv(ctx, "APRS-KARTE", 15, 0xFF3EE08A.toInt(), true)
    private val info  = Theme.tv(ctx, "", 12, 0xFF8FA9B6.toInt(), true, Gravity.END)
    private val sel   = Theme.tv(ctx, "", 12, 0xFFCFE8F5.toInt(), true, Gravity.CENTER)

    private val canvasView: View

    /**
     * Outer-ring radius in km for each zoom step; index 2 (10 km) is the start.
     */
    private val zooms = intArrayOf(2, 5, 10, 25, 50, 100, 200)
    private var zoomIdx = 2

    /**
     * drawMap and drawTiles treat exactly 0.0/0.0 as "no own position".
     */
    private var myLat = 0.0; private var myLon = 0.0
    private var rows: List<AprsStore.Near> = emptyList()
    /**
     * Index into rows, or -1 for no selection; it is kept by position, not by station identity.
     */
    private var selected = -1

    /** Touch: Pan-Versatz (px) und Auswahl-Rückruf. */
    private var panX = 0f; private var panY = 0f
    private var lastX = 0f; private var lastY = 0f
    /**
     * Set once a move exceeds 3 px or a second finger lands; it stops ACTION_UP from counting as a
     * tap.
     */
    private var dragged = false
    /**
     * Called only from pickAt, so key-driven moveSelection never triggers it.
     */
    var onPick: (AprsStore.Near) -> Unit = {}   // liefert die gewählte Station

    /** Detailkarte über der Map (erscheint bei Auswahl, schließen via ✕). */
    private val card: LinearLayout
    private val cardTitle = Theme.tv(ctx, "", 14, 0xFF3EE08A.toInt(), true)
    private val cardBody  = Theme.tv(ctx, "", 12, 0xFFE2ECF0.toInt())
    private val cardClose = Theme.tv(ctx, "✕", 15, 0xFF8FA9B6.toInt(), true)

    init {
        // Detailkarte: erscheint als Overlay über der Map, Inhalt bei Auswahl gesetzt.
        card = LinearLayout(ctx).apply {
            orientation = VERTICAL
            background = Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 10, 2)
            setPadding(Theme.px(10), Theme.px(8), Theme.px(10), Theme.px(10))
            visibility = GONE
            addView(Theme.row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(cardTitle, Theme.lp(0, Theme.WRAP, 1f))
                cardClose.isClickable = true
                cardClose.setOnClickListener { clearSelection() }
                addView(cardClose, Theme.lp(Theme.WRAP, Theme.WRAP))
            }, Theme.lp(Theme.MATCH, Theme.WRAP))
            addView(cardBody, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
        }

        orientation = VERTICAL
        setPadding(Theme.px(10), Theme.px(9), Theme.px(10), Theme.px(9))
        setBackgroundColor(0xFF060809.toInt())

        addView(Theme.row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title, Theme.lp(0, Theme.WRAP, 1f)); addView(info, Theme.lp(Theme.WRAP, Theme.WRAP))
        }, Theme.lp(Theme.MATCH, Theme.WRAP))
        // Map + Overlay-Karte übereinander
        val mapStack = android.widget.FrameLayout(ctx)
        // The anonymous view only delegates onDraw; all map state lives in this outer layout.
        canvasView = object : View(ctx) { override fun onDraw(c: Canvas) = drawMap(c) }
        mapStack.addView(canvasView, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
        // The card is added after the canvas, so the FrameLayout draws it on top, anchored to the
        // bottom edge.
        mapStack.addView(card, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            .apply { leftMargin = Theme.px(6); rightMargin = Theme.px(6); bottomMargin = Theme.px(6) })

        // Height 0 with weight 1 gives the map all vertical space left over by the other rows.
        addView(mapStack, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(6) })
        addView(sel, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
        addView(footer, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(6) })
        // Without touch input, the public zoom, moveSelection, recenter and clearSelection calls
        // are the only way to change the view.
        if (Theme.isTouch()) setupTouch()      // Pinch + Panning + Tap
    }

    /** Touch-Gesten: Pinch → Zoom, Ziehen → Pan, Tap → Station wählen. */
    private fun setupTouch() {
        // The detector sees every event first (see the listener), so its isInProgress flag is
        // current when ACTION_MOVE is handled.
        val scale = android.view.ScaleGestureDetector(
            context, object : android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(d: android.view.ScaleGestureDetector): Boolean {
                    // Pinch ändert Maßstab STUFENLOS (Faktor auf den Haltepunkt-Maßstab)
                    zoomFine *= d.scaleFactor
                    normalizeZoom()
                    refreshLabels(); canvasView.invalidate(); return true
                }
            })
        canvasView.isClickable = true
        canvasView.setOnTouchListener { _, e ->
            scale.onTouchEvent(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y; dragged = false }
                // Panning is ignored during a pinch or with several fingers, so a zoom gesture
                // does not also drag the map.
                MotionEvent.ACTION_MOVE -> if (!scale.isInProgress && e.pointerCount == 1) {
                    val dx = e.x - lastX; val dy = e.y - lastY
                    // Jitter under 3 px still pans but keeps the gesture eligible as a tap.
                    if (kotlin.math.abs(dx) > 3 || kotlin.math.abs(dy) > 3) dragged = true
                    panX += dx; panY += dy; lastX = e.x; lastY = e.y
                    canvasView.invalidate()
                }
                // A second finger marks the gesture as a drag, so lifting after a pinch never
                // selects a station.
                MotionEvent.ACTION_POINTER_DOWN -> dragged = true
                MotionEvent.ACTION_UP -> if (!dragged) pickAt(e.x, e.y)   // kurzer Tap
            }
            // Consuming every event keeps the stream of MOVE and UP events coming to this
            // listener.
            true
        }
    }

    /** Stufenloser Pinch-Zoom */
    private var zoomFine = 1f   // 1.0 = natürlicher Maßstab für zooms[zoomIdx]
    // Maßstab der Ringe: ganze Kilometer ohne Nachkomma, sonst eine Stelle (6.7 km).
    private val kmText = java.text.DecimalFormat("0.#")

    /**
     * Normalisiert zoomFine relativ zur Haltestufe:
     * über 1.8× → eine Stufe heran (nächstkleinere Stufe), unter 0.55× → eine Stufe
     * heraus, danach auf 0.55..1.8 begrenzt.
     */
    private fun normalizeZoom() {
        // Stepping in keeps the shown radius unchanged. At idx 2 (10 km) with fine 2.0, the radius
        // is 10/2 = 5 km. The loop gives 2.0·5/10 = 1.0 at idx 1, and 5/1 = 5 km.
        while (zoomFine > 1.8f && zoomIdx > 0) { zoomFine *= zooms[zoomIdx - 1].toFloat() / zooms[zoomIdx]; zoomIdx -= 1 }
        // Stepping out works the same way. At 10 km with fine 0.5 (20 km shown), the loop gives
        // 0.5·25/10 = 1.25 at idx 3, and 25/1.25 = 20 km.
        while (zoomFine < 0.55f && zoomIdx < zooms.size - 1) { zoomFine *= zooms[zoomIdx + 1].toFloat() / zooms[zoomIdx]; zoomIdx += 1 }
        // The clamp only matters at the ends of zooms, where the loops cannot step further.
        zoomFine = zoomFine.coerceIn(0.55f, 1.8f)
    }

    /**
     * Only the pan is reset; zoom and selection stay as they are.
     */
    fun recenter() { panX = 0f; panY = 0f; canvasView.invalidate() }   // ⊙ auf mich

    fun setData(lat: Double, lon: Double, list: List<AprsStore.Near>) {
        myLat = lat; myLon = lon; rows = list
        // An empty list gives rows.size - 1 = -1, which clears the selection.
        if (selected >= rows.size) selected = rows.size - 1
        refreshLabels(); canvasView.invalidate()
    }
    fun zoom(delta: Int) {
        // zoomFine is left untouched, so a key step scales whatever pinch factor is current.
        zoomIdx = (zoomIdx + delta).coerceIn(0, zooms.size - 1)
        refreshLabels(); canvasView.invalidate()
    }
    fun moveSelection(delta: Int) {
        if (rows.isEmpty()) { selected = -1; return }
        // Starting from -1, delta +1 selects index 0, and delta -1 is clamped to 0 as well.
        selected = (selected + delta).coerceIn(0, rows.size - 1)
        // Zoom so weit herausnehmen, bis die gewählte Station innerhalb des Maßstabs liegt.
        val d = rows[selected].distKm
        // The loop compares against the nominal step and ignores zoomFine. For example, distKm 30
        // at idx 2 passes 25 and stops at 50 km (idx 4).
        while (d > zooms[zoomIdx] && zoomIdx < zooms.size - 1) zoomIdx++
        refreshLabels(); canvasView.invalidate()
    }
    fun selectedStation(): AprsStore.Near? = rows.getOrNull(selected)

    private fun refreshLabels() {
        // Shows the effective radius and the station count, e.g. 10 / 1.25 → "8 km · 12".
        info.text = "${kmText.format(zooms[zoomIdx] / zoomFine)} km · ${rows.size}"
        val s = rows.getOrNull(selected)
        if (s == null) {
            sel.text = if (rows.isEmpty()) "" else if (Theme.isTouch()) "Station antippen für Details"
                       else "◄ ► Station wählen · ▲▼ Zoom"
            // refreshLabels is where the card is hidden or shown, so every path that changes the
            // selection ends here.
            card.visibility = GONE
        } else {
            sel.text = "${s.st.call} · ${"%.1f".format(s.distKm)} km · ${s.bearing}°"
            showCard(s)
        }
    }

    /** Detailkarte für die gewählte Station (Rufzeichen, Symbol, Position, Entfernung, Richtung, Alter). */
    private fun showCard(s: AprsStore.Near) {
        val st = s.st
        // Integer division rounds down, so 125 000 ms reads "vor 2 min" and 7 200 000 ms reads
        // "vor 2 h".
        val age = System.currentTimeMillis() - st.lastHeard
        val agTxt = when {
            age < 60_000 -> "gerade eben"; age < 3_600_000 -> "vor ${age / 60_000} min"
            else -> "vor ${age / 3_600_000} h"
        }
        cardTitle.text = "${AprsSymbols.emoji(st.symTable, st.symCode)}  ${st.call}"
        cardBody.text = buildString {
            append("${"%.4f".format(st.lat)}${latHemi(st)}  ${"%.4f".format(st.lon)}${lonHemi(st)}\n")
            append("${"%.1f".format(s.distKm)} km · ${AprsSymbols.compass(s.bearing)} ${s.bearing}°\n")
            append(agTxt)
            // Long comments are cut to 60 characters to keep the overlay small.
            if (st.comment.isNotBlank()) append("\n").append(st.comment.take(60))
        }
        card.visibility = VISIBLE
    }
    private fun latHemi(st: AprsStore.Station) = if (st.lat >= 0) "N" else "S"
    private fun lonHemi(st: AprsStore.Station) = if (st.lon >= 0) "E" else "W"
    /**
     * The card's ✕ also calls this, so closing the card clears the selection as well.
     */
    fun clearSelection() { selected = -1; refreshLabels(); canvasView.invalidate() }

    /** Projiziert eine Station (relativ zur EIGENEN Position) auf Bildschirmkoord. cx/cy = Mitte. */
    private var projX = 0f; private var projY = 0f
    private fun project(stLat: Double, stLon: Double, cx: Float, cy: Float, pxPerKm: Float): Boolean {
        // Versatz in km Nord/Ost zur eigenen Position (lokale Flach-Näherung)
        val nKm = (stLat - myLat) * 111.32
        val eKm = (stLon - myLon) * 111.32 * Math.cos(Math.toRadians(myLat))
        // The cut-off is a square of ±3× the nominal step on each axis, not a circle; pickAt uses
        // the same limit.
        val maxKm = zooms[zoomIdx] * 3.0
        if (kotlin.math.abs(nKm) > maxKm || kotlin.math.abs(eKm) > maxKm) return false
        // Screen y grows downward, so north is subtracted.
        projX = cx + (eKm * pxPerKm).toFloat(); projY = cy - (nKm * pxPerKm).toFloat()
        return true
    }

    private fun drawMap(c: Canvas) {
        val w = canvasView.width.toFloat(); val h = canvasView.height.toFloat()
        // Before layout the view has no size and nothing is drawn.
        if (w <= 0 || h <= 0) return
        val cx = w / 2f + panX; val cy = h / 2f + panY   // eigene Position (+Pan), Mitte
        // Outer-ring radius in pixels, inset by Theme.px(10) from the shorter side.
        val r = (minOf(w, h) / 2f) - Theme.px(10)
        // For example, r = 290 px at step 10 km with fine 1.0 gives 29 px per km.
        val pxPerKm = r / zooms[zoomIdx] * zoomFine

        c.drawRect(0f, 0f, w, h, pBg)
        // Kartenkacheln (wachsen mit Zoom/Pan mit, Positionen synchron zur Geometrie)
        if (tiles && (myLat != 0.0 || myLon != 0.0)) drawTiles(c, w, h, cx, cy, pxPerKm)
        if (myLat == 0.0 && myLon == 0.0) {
            // Ohne eigene Position: Hinweis statt Karte
            pTxt.color = 0xFFF0B429.toInt()
            c.drawText("Keine eigene Position", Theme.px(10).toFloat(), cy - Theme.px(6), pTxt)
            c.drawText("Menü → Position (GPS oder manuell)", Theme.px(10).toFloat(), cy + Theme.px(8), pTxt)
            // pTxt is shared, so its default grey is restored after each warning colour.
            pTxt.color = 0xFF8FA9B6.toInt()
            return
        }

        // Peilkreuz + Distanzringe um die eigene Position
        c.drawLine(cx, 0f, cx, h, pDim)
        c.drawLine(0f, cy, w, cy, pDim)
        c.drawCircle(cx, cy, r, pRing)
        c.drawCircle(cx, cy, r / 2f, pRing)
        c.drawText("N", cx + Theme.px(3), Theme.px(10).toFloat(), pTxt)
        c.drawText("${kmText.format(zooms[zoomIdx] / zoomFine)} km", cx + Theme.px(3), cy - r + Theme.px(11), pTxt)
        c.drawText("${kmText.format(zooms[zoomIdx] / 2f / zoomFine)} km", cx + Theme.px(3), cy - r / 2 + Theme.px(11), pTxt)
        c.drawCircle(cx, cy, Theme.px(4).toFloat(), pMe)            // ich selbst

        // Stationen — auf Touch-Geräten mit APRS-Symbol, sonst als Punkt
        for ((i, s) in rows.asReversed().withIndex()) {
            val idx = rows.size - 1 - i
            if (!project(s.st.lat, s.st.lon, cx, cy, pxPerKm)) continue
            val px = projX; val py = projY
            val isSel = idx == selected
            if (isSel) c.drawLine(cx, cy, px, py, pRing)            // Verbindung zur eigenen Position
            // On non-touch devices the empty string forces the dot branch; a blank emoji from
            // AprsSymbols does too.
            val ch = if (Theme.isTouch()) AprsSymbols.emoji(s.st.symTable, s.st.symCode) else ""
            if (ch.isNotBlank()) {
                // echtes Symbol: Emoji mittig auf der Position, Auswahl = akzentuierter Halo
                pSym.textSize = Theme.px(if (isSel) 17 else 14).toFloat()
                // pDot is shared, so its colour is set on every use; 0x66 alpha makes the halo
                // translucent.
                if (isSel) { pDot.color = 0x66F0B429; c.drawCircle(px, py, Theme.px(12).toFloat(), pDot) }
                c.drawText(ch, px - pSym.measureText(ch) / 2f, py + Theme.px(5), pSym)
            } else {
                pDot.color = if (isSel) 0xFFF0B429.toInt() else 0xFF38D0F8.toInt()
                c.drawCircle(px, py, Theme.px(if (isSel) 5 else 3).toFloat(), pDot)
            }
            pCall.color = if (isSel) 0xFFF0B429.toInt() else 0xFFE2ECF0.toInt()
            // Callsigns are drawn only when there are 25 stations or fewer, or for the selected
            // one, to limit clutter.
            if (isSel || rows.size <= 25) c.drawText(s.st.call, px + Theme.px(9), py + Theme.px(4), pCall)
        }
        if (rows.isEmpty()) {
            pTxt.color = 0xFFF0B429.toInt()
            c.drawText("noch keine APRS-Stationen gehört", Theme.px(10).toFloat(), cy + Theme.px(22), pTxt)
            pTxt.color = 0xFF8FA9B6.toInt()
        }
    }

    // ── Kartenkacheln ────────────────────────────────────────────────────────
    /** Kartenkacheln hinter der Geometrie ein/aus. */
    var tiles = false
        set(v) { field = v; canvasView.invalidate() }

    private val pTile = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * A translucent black wash over the tiles, drawn last in drawTiles.
     */
    private val pTileDim = Paint().apply { color = 0x66000000 }  // dunkler Tint gegen Weiß-Überhang

    /**
     * Zeichnet die Slippy-Map-Kacheln hinter der APRS-Geometrie.
     * Projektion: WebMercator, zentriert auf die eigene Position bei (cx,cy) mit pxPerKm.
     */
    private fun drawTiles(c: Canvas, w: Float, h: Float, cx: Float, cy: Float, pxPerKm: Float) {
        // Zoomstufe so wählen, dass ein Weltpixel etwa einem Bildschirmpixel entspricht
        val mPerPx = 1000.0 / pxPerKm
        val latRad = Math.toRadians(myLat)
        // 156543.03392 m is the Web-Mercator ground size of a pixel at zoom 0 on the equator for
        // 256-px tiles. At the equator with 34.5 m/px, the log2 of the ratio (about 4537) is about
        // 12.15, which truncates to z 12.
        val z = (log2(cos(latRad) * 156543.03392 / mPerPx)).toInt().coerceIn(2, 17)
        val n = 2.0.pow(z)
        fun lonX(lon: Double) = (lon + 180.0) / 360.0 * 256.0 * n          // Weltpixel (256er-Grid)
        fun latY(la: Double): Double {
            val lr = Math.toRadians(la)
            // Standard Mercator y in world pixels; north maps to smaller values.
            return (1.0 - ln(tan(lr) + 1.0 / cos(lr)) / Math.PI) / 2.0 * 256.0 * n
        }
        val mx = lonX(myLon); val my = latY(myLat)
        // Weltpx → Bildschirm: scr = c + (weltpx - center_weltpx) * scale
        val scale = (cos(latRad) * 156543.03392 / n / mPerPx).toFloat()
        val kachelScr = 256 * scale
        // These bounds turn the visible rectangle back into world pixels, then into tile indices,
        // so only on-screen tiles are visited.
        val tx0 = kotlin.math.floor((mx - cx / scale) / 256.0).toInt()
        val ty0 = kotlin.math.floor((my - cy / scale) / 256.0).toInt()
        val tx1 = kotlin.math.floor((mx + (w - cx) / scale) / 256.0).toInt()
        val ty1 = kotlin.math.floor((my + (h - cy) / scale) / 256.0).toInt()
        val maxT = (1 shl z) - 1
        for (tx in tx0..tx1) for (ty in ty0..ty1) {
            // Indices outside 0..2^z−1 are skipped, with no wrap across the antimeridian.
            if (tx < 0 || ty < 0 || tx > maxT || ty > maxT) continue
            // The callback posts a redraw; when get returns null, that square stays empty for this
            // frame.
            val bmp = TileCache.get(z, tx, ty) { canvasView.postInvalidate() } ?: continue
            val sx = cx + ((tx * 256 - mx) * scale).toFloat()
            val sy = cy + ((ty * 256 - my) * scale).toFloat()
            dst.set(sx, sy, sx + kachelScr, sy + kachelScr)
            c.drawBitmap(bmp, null, dst, pTile)
        }
        c.drawRect(0f, 0f, w, h, pTileDim)        // Kontrast für die Geometrie darauf
    }
    /**
     * One RectF is reused for every tile instead of allocating one per draw.
     */
    private val dst = RectF()

    /** Sucht die Station unter dem Tap (Treffergrenze ~24dp) und wählt sie. */
    private fun pickAt(tx: Float, ty: Float) {
        val w = canvasView.width.toFloat(); val h = canvasView.height.toFloat()
        if (w <= 0 || h <= 0 || rows.isEmpty()) return
        val cx = w / 2f + panX; val cy = h / 2f + panY
        // This must match drawMap's formula exactly, or taps would not line up with the drawn
        // symbols.
        val pxPerKm = (minOf(w, h) / 2f - Theme.px(10)) / zooms[zoomIdx] * zoomFine
        var best = -1; var bestD = Float.MAX_VALUE
        rows.forEachIndexed { i, s ->
            if (!project(s.st.lat, s.st.lon, cx, cy, pxPerKm)) return@forEachIndexed
            // Squared distance avoids a square root; it is compared with r² below.
            val d = ((projX - tx) * (projX - tx) + (projY - ty) * (projY - ty))
            if (d < bestD) { bestD = d; best = i }
        }
        val r = Theme.px(24).toFloat()
        // The nearest projected station is chosen, but only if it lies within Theme.px(24) of the
        // tap; otherwise the selection stays as it was.
        if (best >= 0 && bestD <= r * r) { selected = best; refreshLabels(); canvasView.invalidate(); rows.getOrNull(best)?.let(onPick) }
    }

    private val pBg = Paint().apply { color = 0xFF0A121C.toInt() }
    private val pDim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = 0xFF33506A.toInt() }
    private val pRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f; color = 0xFF4A7396.toInt() }
    private val pTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8FA9B6.toInt(); textSize = Theme.px(9).toFloat() }
    private val pCall = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE2ECF0.toInt(); textSize = Theme.px(9).toFloat(); isFakeBoldText = true }
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pMe = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3EE08A.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f }
    private val pSym = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE2ECF0.toInt() }
}
