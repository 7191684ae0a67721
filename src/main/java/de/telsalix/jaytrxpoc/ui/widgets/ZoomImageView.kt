package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.math.min

/**
 * Image view with pinch zoom, double tap (zoom toggle) and drag to pan.
 * A bitmap set through setBitmapFitted is fitted into the view, centered.
 */
class ZoomImageView(ctx: Context) : ImageView(ctx) {

    private val m = Matrix()
    /**
     * The fitted scale; the lower zoom bound and the reference for the 8× and 3× limits.
     */
    private var baseScale = 1f
    private var scale = 1f
    private var tx = 0f
    private var ty = 0f
    private var bmpW = 0
    private var bmpH = 0
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    // Called on a confirmed single tap.
    var onSingleTap: () -> Unit = { }

    private val scaleDet = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            setScale(scale * d.scaleFactor, d.focusX, d.focusY)
            return true
        }
    })

    private val tapDet = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        // Single tap → onSingleTap; double tap → back to fit or zoom to 3×
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap(); return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // The 5% margin treats near-fit scales as fitted, so the tap zooms in instead of
            // snapping back.
            if (scale > baseScale * 1.05f) fit() else setScale(baseScale * 3f, e.x, e.y)
            return true
        }
    })

    init { scaleType = ScaleType.MATRIX }

    fun setBitmapFitted(b: Bitmap) {
        setImageBitmap(b)
        bmpW = b.width; bmpH = b.height
        // Fit after layout, when the view size is known.
        post { fit() }
    }

    // Refit when the view size changes.
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        if (bmpW > 0) fit()
    }

    /** Fits the whole bitmap into the view, centered. */
    private fun fit() {
        if (bmpW <= 0 || width == 0 || height == 0) return
        // min keeps the whole bitmap visible. A 1080×1920 view with a 2000×1000 bitmap gives 0.54,
        // and ty becomes (1920−540)/2 = 690.
        baseScale = min(width.toFloat() / bmpW, height.toFloat() / bmpH)
        scale = baseScale
        tx = (width - bmpW * scale) / 2f
        ty = (height - bmpH * scale) / 2f
        apply()
    }

    private fun setScale(s: Float, fx: Float, fy: Float) {
        // zoom range: fitted scale up to 8×, anchored at the focus point
        val ns = s.coerceIn(baseScale, baseScale * 8f)
        // At a limit the clamped scale is unchanged, so nothing moves.
        if (ns == scale) return
        // Keeps the bitmap point under the focus fixed. With fx=100, tx=0 and the scale doubling,
        // tx becomes −100.
        tx = fx - (fx - tx) * (ns / scale)
        ty = fy - (fy - ty) * (ns / scale)
        scale = ns
        clamp()
        apply()
    }

    private fun clamp() {
        val w = bmpW * scale
        val h = bmpH * scale
        // A smaller image is centered; a larger one may not leave a gap at either edge, so tx
        // stays within [width−w, 0].
        tx = if (w <= width) (width - w) / 2f else tx.coerceIn(width - w, 0f)
        ty = if (h <= height) (height - h) / 2f else ty.coerceIn(height - h, 0f)
    }

    private fun apply() {
        // The matrix is rebuilt each time with scale then translate, so tx and ty are view pixels.
        m.reset()
        m.postScale(scale, scale)
        m.postTranslate(tx, ty)
        imageMatrix = m
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Both detectors see every event; returning true keeps the gesture stream coming.
        scaleDet.onTouchEvent(e)
        tapDet.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y; dragging = true }
            // Panning pauses while a pinch runs, so the two do not fight over tx and ty; the last
            // point follows the finger all the same, so the pan goes on from where it is.
            MotionEvent.ACTION_MOVE -> if (dragging) {
                if (!scaleDet.isInProgress) { tx += e.x - lastX; ty += e.y - lastY; clamp(); apply() }
                lastX = e.x; lastY = e.y
            }
            // The finger that stays down pans on from its own place.
            MotionEvent.ACTION_POINTER_UP -> (if (e.actionIndex == 0) 1 else 0).let { lastX = e.getX(it); lastY = e.getY(it) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }
}
