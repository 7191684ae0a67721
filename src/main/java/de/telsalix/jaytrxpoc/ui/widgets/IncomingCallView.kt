/*
 * Builds a full-screen overlay, hidden until show() runs, that presents an incoming individual
 * call's callsign with optional name and location and lets the user accept or reject it. On touch
 * devices two round buttons call onAccept or onReject directly. Otherwise two text labels kept in
 * keyRows are marked by the index sel, which move() changes and ok() confirms. show() resets the
 * choice to accept, fills the texts, brings the view to the front and announces it. The view does
 * not hide itself when a callback fires, so the caller must call hide().
 */
package de.telsalix.jaytrxpoc.ui.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.ui.Theme

/**
 * Vollbild-Einblendung für einen eingehenden Einzelruf: Rufzeichen
 * und — wenn mitgesendet — Name & Standort des Anrufers, darunter Annehmen/Ablehnen.
 */
class IncomingCallView(ctx: Context) : FrameLayout(ctx) {

    /**
     * The button lambdas read these properties at tap time, so reassigning them after construction
     * still takes effect.
     */
    var onAccept: () -> Unit = {}
    var onReject: () -> Unit = {}

    private val callTv = Theme.tv(ctx, "", 26, 0xFFCFE8F5.toInt(), bold = true, gravity = Gravity.CENTER)
    private val nameTv = Theme.tv(ctx, "", 15, 0xFFE2ECF0.toInt(), gravity = Gravity.CENTER)
    private val locTv = Theme.tv(ctx, "", 11, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER)

    /**
     * In touch mode keyRows stays empty and highlight() draws nothing, but ok() still acts on this
     * index.
     */
    private var sel = 1          // 0 = Ablehnen, 1 = Annehmen (Tastenauswahl)
    /**
     * Filled only in the D-Pad branch; the list index equals the sel value (0 reject, 1 accept).
     */
    private val keyRows = ArrayList<View>()

    init {
        visibility = View.GONE
        setBackgroundColor(0xF0080C12.toInt())
        // A clickable overlay consumes touches so they do not reach views underneath.
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Theme.px(12), Theme.px(16), Theme.px(12), Theme.px(16))
        }
        col.addView(
            Theme.tv(ctx, "📞 EINZELRUF", 12, 0xFF3EE08A.toInt(), bold = true, gravity = Gravity.CENTER),
            Theme.lp(Theme.MATCH, Theme.WRAP)
        )
        col.addView(
            Theme.tv(ctx, "eingehend", 10, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER),
            Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(2) }
        )
        col.addView(View(ctx), Theme.lp(Theme.MATCH, 0, 1f))   // Füller

        callTv.maxLines = 1
        col.addView(callTv, Theme.lp(Theme.MATCH, Theme.WRAP))
        col.addView(nameTv, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
        // Standort in einer kleinen, gedämpften Zeile unter dem Namen.
        col.addView(locTv, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(2) })

        col.addView(View(ctx), Theme.lp(Theme.MATCH, 0, 1.4f))

        if (Theme.isTouch()) {
            // Touch: zwei große runde Buttons — Ablehnen / Annehmen.
            val buttons = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            buttons.addView(
                roundButton(ctx, "✕", "Ablehnen", 0xFFE24B4A.toInt()) { onReject() },
                Theme.lp(0, Theme.WRAP, 1f)
            )
            buttons.addView(
                roundButton(ctx, "✆", "Annehmen", 0xFF3EE08A.toInt()) { onAccept() },
                Theme.lp(0, Theme.WRAP, 1f)
            )
            col.addView(buttons, Theme.lp(Theme.MATCH, Theme.WRAP))
        } else {
            // D-Pad: links/rechts wählen, OK bestätigt.
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            // The list order fixes the indices that sel, move() and highlight() rely on: 0 is
            // reject, 1 is accept.
            val labels = listOf("✕ Ablehnen" to 0xFFE24B4A.toInt(), "✆ Annehmen" to 0xFF3EE08A.toInt())
            labels.forEachIndexed { i, (lbl, color) ->
                val v = Theme.tv(ctx, lbl, 13, color, bold = true, gravity = Gravity.CENTER)
                v.setPadding(Theme.px(6), Theme.px(8), Theme.px(6), Theme.px(8))
                keyRows.add(v)
                row.addView(v, Theme.lp(0, Theme.WRAP, 1f).apply {
                    // Margins only on the inner sides leave a gap of two Theme.px(4) between the
                    // labels and none at the outer edges.
                    if (i == 0) marginEnd = Theme.px(4) else marginStart = Theme.px(4)
                })
            }
            col.addView(row, Theme.lp(Theme.MATCH, Theme.WRAP))
            col.addView(
                Theme.tv(ctx, "◄ ► wählen · OK · grüne Taste = annehmen", 10, 0xFF8FA9B6.toInt(),
                    gravity = Gravity.CENTER),
                Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(6) }
            )
            // Runs after keyRows is filled so that the initial sel = 1 already shows accept as
            // marked.
            highlight()
        }
        // -1 is MATCH_PARENT in both directions, so the column fills the overlay.
        addView(col, LayoutParams(-1, -1))
    }

    // Runder Aktions-Button mit Symbol und Beschriftung darunter (Touch).
    private fun roundButton(ctx: Context, sym: String, label: String, color: Int, onTap: () -> Unit): View {
        // Equal width and height make the OVAL background a circle; only this circle is clickable,
        // not the caption below it.
        val size = Theme.px(64)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val btn = Theme.tv(ctx, sym, 26, 0xFFFFFFFF.toInt(), bold = true, gravity = Gravity.CENTER).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
            isClickable = true
            contentDescription = label
            setOnClickListener { onTap() }
        }
        col.addView(btn, LinearLayout.LayoutParams(size, size))
        col.addView(
            Theme.tv(ctx, label, 12, 0xFFE2ECF0.toInt(), gravity = Gravity.CENTER),
            Theme.lp(Theme.WRAP, Theme.WRAP).apply { topMargin = Theme.px(6) }
        )
        return col
    }

    /** Einblenden für [call]-Rufzeichen mit optionalem Namen/Ort. */
    fun show(call: String, name: String, location: String) {
        // Reset on every call so that a reject choice left from an earlier call is not carried
        // over.
        sel = 1; highlight()
        callTv.text = call
        // A blank name or location hides its line, so the vertical layout closes the gap.
        nameTv.text = name; nameTv.visibility = if (name.isBlank()) View.GONE else View.VISIBLE
        locTv.text = location; locTv.visibility = if (location.isBlank()) View.GONE else View.VISIBLE
        // For example, call "X1" with name "Base" gives "Einzelruf von X1 Base".
        contentDescription = "Einzelruf von $call ${if (name.isBlank()) "" else name}"
        visibility = View.VISIBLE
        // Raises the overlay above its siblings in the parent so it is drawn on top.
        bringToFront()
        announceForAccessibility(contentDescription)
    }

    private fun highlight() {
        keyRows.forEachIndexed { i, v ->
            v.background = if (i == sel) Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 8)
            else Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 8)
        }
    }

    /** Richtung < 0 = Ablehnen, sonst Annehmen. */
    fun move(dir: Int) { sel = if (dir < 0) 0 else 1; highlight() }

    /**
     * Dispatches only on sel; in touch mode sel stays 1 unless move() was called.
     */
    fun ok() = if (sel == 1) onAccept() else onReject()

    /** Ausblenden. */
    fun hide() { visibility = View.GONE }

    fun isOpen() = visibility == View.VISIBLE
}
