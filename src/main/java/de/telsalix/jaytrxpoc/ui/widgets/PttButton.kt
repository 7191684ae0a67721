/*
 * Draws a push-to-talk control, either as a round button or as a rounded bar, and turns touches
 * into onDown and onUp callbacks. onTouchEvent sets the pressed and arming flags. In toggle mode
 * with a positive armMs it schedules armFire after armMs and armTick every 30 ms on the
 * main-looper handler. armFire starts transmitting, and armTick redraws the countdown. Outside
 * code mirrors radio state through setOnline, setTransmitting and setReceiving, which only change
 * flags and redraw. onDraw and drawBar derive colours and labels from the flags in a fixed
 * priority: pressed, then arming, then receiving, then online.
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import de.telsalix.jaytrxpoc.ui.Theme

/**
 * Großer PTT-Button: farbiger Ring + Glasfläche (oder Bar-Form), "RX" bei Empfang, "SENDEN"
 * beim Senden. Zustandsfarben: grün=bereit, rot=senden, cyan=Empfang, amber=zum Senden halten,
 * grau=offline.
 *
 * Standard ist Hold-to-talk. Im [toggle]-Modus startet ein Tap das Senden nach [armMs] Halten,
 * ein weiterer Tap beendet es. Ist [locked] gesetzt, löst ein Touch nichts aus.
 */
class PttButton(
    ctx: Context,
) : View(ctx) {
    /**
     * Drives the red "sending" look; touches set it, and setTransmitting can also set it without
     * calling onDown or onUp.
     */
    private var pressed = false
    private var receiving = false
    private var online = true

    // Toggle-Modus: Tap schaltet ein (nach [armMs] Halten), nochmal Tap aus.
    // Standard aus → Hold-to-talk.
    var toggle = false

    // ---- Verzögertes Auslösen im Toggle-Modus: Finger [armMs] halten, dann Senden. Der Ring
    // füllt sich amber als Countdown; früheres Loslassen bricht ab.
    var armMs = 1000L
    private var arming = false
    private var armStart = 0L
    private val armHandler = Handler(Looper.getMainLooper())
    private val armFire =
        Runnable {
            // If release already cleared arming before this runs, it does nothing, so a short
            // press never starts sending.
            if (!arming) return@Runnable
            arming = false
            pressed = true
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            invalidate()
            onDown?.invoke()
        }

    /**
     * Reposts itself every 30 ms only while arming is true, so the amber arc or fill advances;
     * with armMs 1000 that is about 33 redraws.
     */
    private val armTick =
        object : Runnable {
            override fun run() {
                if (arming) {
                    invalidate()
                    armHandler.postDelayed(this, 30)
                }
            }
        }

    /**
     * Leaves pressed untouched, so sending that armFire has already started stays on after
     * release.
     */
    private fun cancelArming() {
        arming = false
        armHandler.removeCallbacks(armFire)
        armHandler.removeCallbacks(armTick)
    }

    // true → schmale Bar statt Rundtaste (gleiche Logik).
    var barShape = false
        set(v) {
            field = v
            invalidate()
        }

    private val barRect = RectF()
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txtPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Theme.MONO_BOLD
            textAlign = Paint.Align.CENTER
        }
    private val subPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Theme.MONO_BOLD
            textAlign = Paint.Align.CENTER
        }
    private val GREEN = 0xFF3EE08A.toInt()
    private val RED = 0xFFE24B4A.toInt()
    private val GRAY = 0xFF556070.toInt()
    private val RXCY = 0xFF35C2E6.toInt()
    private val AMBER = 0xFFF0B429.toInt()
    private val arcRect = RectF()

    /** Abstand des Rings vom Rand; begrenzt auch die Glow-Breite. */
    var ringInset = 14f
        set(v) {
            field = v
            invalidate()
        }

    // Callbacks für Sendebeginn und Sendeende.
    var onDown: (() -> Unit)? = null
    var onUp: (() -> Unit)? = null

    // Gesperrt: ein Touch-DOWN löst nichts aus.
    var locked = false

    fun setOnline(o: Boolean) {
        if (online != o) {
            online = o
            invalidate()
        }
    }

    /**
     * Lets the caller sync the button with the real transmit state; the callbacks are not fired
     * here.
     */
    fun setTransmitting(tx: Boolean) {
        if (pressed != tx) {
            pressed = tx
            invalidate()
        }
    }

    fun setReceiving(rx: Boolean) {
        if (receiving != rx) {
            receiving = rx
            invalidate()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Every branch returns true, so the view keeps getting the gesture's UP or CANCEL even
        // when a DOWN was ignored.
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Gesperrt oder offline: Touch schlucken, nichts auslösen.
                if (locked) return true
                if (!online) return true
                // Während Empfang kein Senden starten, nur haptisches Feedback.
                if (receiving && !pressed) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    return true
                }
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                if (!toggle) {
                    pressed = true
                    invalidate()
                    onDown?.invoke() // Hold-to-talk
                } else if (pressed) {
                    pressed = false
                    invalidate()
                    onUp?.invoke() // Toggle: zweiter Tap beendet das Senden
                } else if (armMs <= 0) {
                    pressed = true
                    invalidate()
                    onDown?.invoke()
                } else {
                    arming = true
                    armStart = SystemClock.uptimeMillis()
                    // Clears any pending armFire first, so only one start can be queued.
                    armHandler.removeCallbacks(armFire)
                    armHandler.postDelayed(armFire, armMs)
                    armHandler.post(armTick)
                    invalidate()
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Captured before cancelArming resets the flag.
                val wasArming = arming
                cancelArming() // verfeuert NIE mehr nach Loslassen
                // Releasing during the countdown aborts it; in toggle mode a release after armFire
                // fired leaves sending on until the next tap.
                if (wasArming) {
                    invalidate()
                    // Zu früh losgelassen: kein Auslösen
                } else if (!toggle) {
                    if (pressed) {
                        pressed = false
                        invalidate()
                        onUp?.invoke() // Loslassen beendet das Senden
                    }
                }
            }
        }
        return true
    }

    override fun onDraw(c: Canvas) {
        if (barShape) {
            drawBar(c)
            return
        }
        val cx = width / 2f
        val cy = height / 2f
        val margin = Theme.fpx(ringInset)
        // Example: a 200×300 view gives r = 100 minus the scaled inset; if that is zero or less,
        // nothing is drawn.
        val r = minOf(width, height) / 2f - margin
        if (r <= 0f) return
        val ring =
            when {
                pressed -> RED

                arming -> AMBER

                receiving -> RXCY

                online -> GREEN

                else -> GRAY
            }
        // äußerer farbiger Glow + Ring
        val accent = minOf(if (pressed) 24f else 14f, ringInset)
        glowPaint.color = ring
        glowPaint.alpha = if (pressed) 90 else 40
        glowPaint.strokeWidth = Theme.fpx(accent)
        c.drawCircle(cx, cy, r + Theme.fpx(accent / 2f), glowPaint)
        // Glasfläche
        fillPaint.shader =
            RadialGradient(
                cx,
                cy - r * 0.15f,
                r,
                intArrayOf(if (pressed) 0xFF3A1616.toInt() else 0xFF141C26.toInt(), if (pressed) 0xFF200B0B.toInt() else 0xFF070A0F.toInt()),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP,
            )
        c.drawCircle(cx, cy, r, fillPaint)
        ringPaint.color = ring
        ringPaint.alpha = 255
        ringPaint.strokeWidth = Theme.fpx(3f)
        c.drawCircle(cx, cy, r, ringPaint)
        // Innenring (Glanz)
        ringPaint.strokeWidth = Theme.fpx(1.5f)
        ringPaint.alpha = 110
        // For large r the fixed offset wins, and for small r the 82 % factor wins; if fpx(11) were
        // 11 px, r=100 gives 89 and r=40 gives 32.8.
        c.drawCircle(cx, cy, maxOf(r * 0.82f, r - Theme.fpx(11f)), ringPaint)

        if (arming) {
            // A floor of 1 avoids division by zero; elapsed time is clamped so the arc never
            // exceeds a full circle.
            val span = armMs.coerceAtLeast(1)
            val el = (SystemClock.uptimeMillis() - armStart).coerceIn(0, span)
            ringPaint.color = AMBER
            ringPaint.alpha = 255
            ringPaint.strokeWidth = Theme.fpx(5f)
            arcRect.set(cx - r, cy - r, cx + r, cy + r)
            // The arc starts at the top and runs clockwise; 250 ms of a 1000 ms delay gives 90°.
            c.drawArc(arcRect, -90f, 360f * el / span, false, ringPaint)
        }

        // Beschriftung: SENDEN (rot) / RX (cyan) / PTT (weiß)
        txtPaint.color =
            when {
                pressed -> 0xFFFFD2D2.toInt()

                arming -> AMBER

                receiving -> RXCY

                !online -> GRAY

                else -> 0xFFE8F0F4.toInt()
            }
        val txtPx = Theme.fpx(if (arming) 24f else 30f)
        // Text is capped relative to the radius, so on small buttons r=50 limits it to 20 px (15
        // px while arming).
        txtPaint.textSize = minOf(txtPx, r * (if (arming) 0.30f else 0.40f))
        // Offsetting the baseline by a third of the text size roughly centres the glyphs
        // vertically.
        c.drawText(
            if (pressed) "SENDEN" else if (arming) "HALTEN…" else if (receiving) "RX" else "PTT",
            cx,
            cy + txtPaint.textSize / 3f,
            txtPaint,
        )
    }

    // --- Bar-Form ---------------------------------------
    private fun drawBar(c: Canvas) {
        val m = Theme.fpx(6f) // Abstand zum Rand
        barRect.set(m, m, width - m, height - m)
        // Skips drawing when the 6-unit margin leaves no area.
        if (barRect.width() <= 0f || barRect.height() <= 0f) return
        val ring =
            when {
                pressed -> RED

                arming -> AMBER

                receiving -> RXCY

                online -> GREEN

                else -> GRAY
            }
        val rad = Theme.fpx(16f)
        fillPaint.shader = null
        fillPaint.color = if (pressed) 0xFF2A1010.toInt() else 0xFF0E151D.toInt()
        c.drawRoundRect(barRect, rad, rad, fillPaint)
        if (arming) {
            // Füllstand von unten laufend
            val span = armMs.coerceAtLeast(1)
            val el = (SystemClock.uptimeMillis() - armStart).coerceIn(0, span)
            // The level rises from the bottom; with a 100 px bar and 500 of 1000 ms elapsed it
            // sits 50 px above the bottom.
            val lvl = barRect.bottom - barRect.height() * el / span
            // Keeps AMBER's RGB and replaces its alpha with 0x55 for a translucent fill.
            fillPaint.color = (AMBER and 0x00FFFFFF) or 0x55000000
            // Clipping to the area below the level fills the bar only up to the level while
            // keeping its rounded corners; restore undoes the clip before the outline is drawn.
            c.save()
            c.clipRect(barRect.left, lvl, barRect.right, barRect.bottom)
            c.drawRoundRect(barRect, rad, rad, fillPaint)
            c.restore()
        }
        val accent = Theme.fpx(if (pressed) 12f else 6f)
        glowPaint.color = ring
        glowPaint.alpha = if (pressed) 90 else 40
        glowPaint.strokeWidth = accent
        c.drawRoundRect(barRect, rad, rad, glowPaint)
        ringPaint.color = ring
        ringPaint.alpha = 255
        ringPaint.strokeWidth = Theme.fpx(3f)
        c.drawRoundRect(barRect, rad, rad, ringPaint)
        txtPaint.color =
            when {
                pressed -> 0xFFFFD2D2.toInt()

                arming -> AMBER

                receiving -> RXCY

                !online -> GRAY

                else -> 0xFFE8F0F4.toInt()
            }
        // Shorter labels than the round form, because the bar can be narrow.
        val label = if (pressed) "TX" else if (arming) "…" else if (receiving) "RX" else "PTT"
        // Text is limited to 34 % of the bar width so the label fits narrow bars.
        txtPaint.textSize = minOf(Theme.fpx(26f), barRect.width() * 0.34f)
        c.drawText(label, width / 2f, height / 2f + txtPaint.textSize / 3f, txtPaint)
    }
}
