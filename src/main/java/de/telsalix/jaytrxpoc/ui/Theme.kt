/*
 * Holds the app's colour constants and one global UI scale factor, and builds views sized by that
 * factor. init reads the display metrics, the screen size class and a stored zoom percentage, then
 * sets scale, zoomPct and the orientation and touch flags. px, fpx and the factories multiply
 * sizes given for the 240x320 reference layout by scale at the moment they are called. So init
 * must run before views are built, and views built before a later init keep their old sizes.
 */
package de.telsalix.jaytrxpoc.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shared design system: colour palette, UI scaling and small view factories,
 * shared across portrait and landscape layouts.
 */
object Theme {
    // ── colours ──────────────────────────────────────────────────────────────
    const val BG = 0xFF060809.toInt()
    /**
     * The hex literals overflow Int and so are Long in Kotlin. toInt keeps the low 32 bits as an
     * ARGB colour, and the FF alpha makes these colours opaque.
     */
    const val FRAME_BG = 0xFF0A1015.toInt()
    const val FRAME_BORDER = 0xFF2A3F4A.toInt()
    const val HEADER_BORDER = 0xFF223040.toInt()
    const val LIST_BORDER2 = 0xFF223040.toInt()
    const val LIST_BORDER = 0xFF2A3F4A.toInt()
    const val LROW_BORDER = 0xFF141E26.toInt()
    const val BAR_BG = 0xFF10161C.toInt()
    const val BAR_RED_ZONE = 0xFF2A1012.toInt()
    const val CARD_N_BG = 0xFF0C1116.toInt()
    const val CARD_N_BORDER = 0xFF2A3540.toInt()
    const val CARD_N_FG = 0xFFAEBFCA.toInt()
    const val CARD_A_BG = 0xFF12324A.toInt()
    const val CARD_A_BORDER = 0xFF3F8FC8.toInt()
    const val CARD_A_FG = 0xFF8FD0F8.toInt()
    const val LM_IDLE_BG = 0xFF0A1015.toInt()
    const val LM_IDLE_BORDER = 0xFF223040.toInt()
    const val LM_ACT_BG = 0xFF0C1A12.toInt()
    const val LM_ACT_BORDER = 0xFF2F8F52.toInt()
    const val OV_GREEN_BG = 0xFF0C1A12.toInt()
    const val OV_GREEN_BORDER = 0xFF2F8F52.toInt()
    const val OV_BLUE_BG = 0xFF12324A.toInt()
    const val OV_BLUE_BORDER = 0xFF3F8FC8.toInt()
    const val SEG_ON_BG = 0xFF22C55E.toInt()
    const val SEG_ON_TX = 0xFFE24B4A.toInt()
    const val SEG_OFF_BORDER = 0xFF2A3540.toInt()
    const val SEG_TX_FG = 0xFF1A0505.toInt()
    const val SCAN_BG = 0xFFF0B429.toInt()
    const val SCAN_FG = 0xFF241A03.toInt()
    const val SEL_BG = 0xFF12324A.toInt()
    const val SEL_BORDER = 0xFF3F8FC8.toInt()

    const val TEXT = 0xFFE2ECF0.toInt()
    const val SUB = 0xFFCFE8F5.toInt()
    const val SUB2 = 0xFF8FA9B6.toInt()
    const val LCALL = 0xFFDFE8EC.toInt()
    const val LCALL_HOT = 0xFFFFFFFF.toInt()
    const val LTG = 0xFF7D99A6.toInt()
    const val LTIME = 0xFF9FB4C0.toInt()
    const val LTIME_HOT = 0xFFCFE8F5.toInt()
    const val MVAL = 0xFFB8C8D2.toInt()
    const val LIVE = 0xFF7FC4F5.toInt()
    const val AMBER = 0xFFF0B429.toInt()
    const val GREEN = 0xFF3EE08A.toInt()
    const val BLUE = 0xFF3F8FC8.toInt()
    const val BLUE_LT = 0xFF8FD0F8.toInt()
    const val RED = 0xFFE24B4A.toInt()
    const val YELLOW = 0xFFFFC21E.toInt()
    const val WHITE_NAME = 0xFFE8F0F4.toInt()
    const val LOC_TEXT = 0xFFD5E2E8.toInt()
    const val LOC_BORDER = 0xFF1C2A33.toInt()
    const val BIGCALL_RX = 0xFFFFFFFF.toInt()
    const val BIGCALL_TX = 0xFFFFD9D9.toInt()
    const val BIGCALL_HELD = 0xFF77848E.toInt()
    const val CALLHDR = 0xFFCFE8F5.toInt()
    const val LMCALL = 0xFFFFFFFF.toInt()
    const val LMCALL_D = 0xFF9FB4C0.toInt()
    const val LMTG = 0xFFFFC21E.toInt()
    const val LMTG_D = 0xFFB89530.toInt()
    const val LMT = 0xFF3EE08A.toInt()
    const val LMT_D = 0xFF5F7683.toInt()
    const val QRG_BLUE = 0xFF5B8CFF.toInt()
    const val SCALE_W = 0xFFD5DCE2.toInt()
    const val SCALE_R = 0xFFE24B4A.toInt()
    const val RED_SOFT = 0xFFFF8A8A.toInt()
    const val SEG_ON_FG = 0xFF04140A.toInt()
    const val SEG_OFF_FG = 0xFF5A6A76.toInt()
    const val SCRIM = 0xCC000000.toInt()     // scrim (~0.8 alpha)

    /**
     * These are the negative Android sentinels -1 and -2, not sizes, so they must reach lp
     * unscaled.
     */
    val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    val MONO: Typeface = Typeface.MONOSPACE
    val MONO_BOLD: Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

    // ── sizing ───────────────────────────────────────────────────────────────
    @Volatile private var isLandscape = false
    /**
     * Until init runs, both flags read false.
     */
    @Volatile private var isTouch = false
    fun isLandscape(): Boolean = isLandscape
    fun isTouch(): Boolean = isTouch

    /**
     * Only init writes this; the getter is public.
     */
    @Volatile var scale = 1f
        private set
    /**
     * On non-touch devices this is always 100.
     */
    @Volatile var zoomPct = 100
        private set

    private fun isTouch(ctx: Context) =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    // Base scale fits the 240x320 reference layout into the screen, capped by a
    // density factor. Touch devices additionally apply the stored per-orientation
    // zoom percentage (60..150).
    fun init(ctx: Context) {
        val dm = ctx.resources.displayMetrics
        isLandscape = dm.widthPixels > dm.heightPixels
        // This is the largest factor at which the reference layout still fits both dimensions. For
        // example, 1080x1920 gives min(4.5, 6.0) = 4.5.
        val raw = minOf(dm.widthPixels / 240f, dm.heightPixels / 320f)
        // Landscape on large screens (smallest width >= 600dp) uses a lower density cap
        val largeLandscape = isLandscape && ctx.resources.configuration.smallestScreenWidthDp >= 600
        // The density cap keeps high-resolution screens from being blown up, and the floor keeps
        // layouts from shrinking below reference size. For example, with raw 4.5 and density 2,
        // portrait gives max(1, min(4.5, 3.6)) = 3.6.
        val base = maxOf(1.0f, minOf(raw, dm.density * (if (largeLandscape) 1.3f else 1.8f)))
        // Each orientation keeps its own key. Stored values outside 60..150 are clamped, and 100
        // is used when no value is stored.
        zoomPct = if (isTouch(ctx)) ctx.getSharedPreferences("jaytrxpoc", Context.MODE_PRIVATE)
            .getInt(if (isLandscape) "zoom_land" else "zoom_port", 100).coerceIn(60, 150) else 100
        scale = if (zoomPct != 100) {
            val unclamped = base * zoomPct / 100f
            // Zooming in can reach raw even when the density cap lowered base, but never beyond
            // max(base, raw). Zooming out bottoms at 0.6. With base 3.6, raw 4.5 and zoom 150, the
            // unclamped 5.4 becomes 4.5.
            maxOf(0.6f, minOf(unclamped, maxOf(base, raw)))
        } else {
            base
        }
        // This is written after scale, so a reader on another thread may briefly see the new scale
        // with the old flag.
        isTouch = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    // Scale a layout size (px) or a text size (fpx) by the current UI scale.
    fun px(v: Int): Int = Math.round(v * scale)
    /**
     * Text sizes stay fractional, whereas px rounds; for example, px(3) at scale 1.5 gives 5.
     */
    fun fpx(v: Float): Float = v * scale

    // ── factories ────────────────────────────────────────────────────────────
    fun tv(
        ctx: Context,
        text: String = "",
        sizePx: Int = 12,
        color: Int = TEXT,
        bold: Boolean = false,
        gravity: Int = Gravity.START
    ): TextView = TextView(ctx).apply {
        this.text = text
        setTextColor(color)
        typeface = if (bold) MONO_BOLD else MONO
        // COMPLEX_UNIT_PX bypasses sp conversion, so the system font-size setting does not affect
        // this text; only scale does.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * scale)
        this.gravity = gravity
        // Dropping the font padding makes text height follow sizePx closely, which the fixed-size
        // reference layout relies on.
        includeFontPadding = false
    }

    fun row(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    fun col(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    // Rounded background/border, px-based
    fun rounded(bg: Int, border: Int? = null, cornerPx: Int = 8, strokePx: Int = 1): GradientDrawable =
        GradientDrawable().apply {
            setColor(bg)
            // cornerPx is in reference units and gets scaled here, just like the stroke below.
            cornerRadius = cornerPx * scale
            // A null border draws no stroke. Otherwise the width is at least 1px, so a border
            // never disappears after rounding.
            border?.let { setStroke(maxOf(1, Math.round(strokePx * scale)), it) }
        }

    // Rounded background/border with per-corner radii (tl, tr, br, bl)
    fun roundedCorners(bg: Int, border: Int?, tl: Int, tr: Int, br: Int, bl: Int, strokePx: Int = 1): GradientDrawable =
        GradientDrawable().apply {
            setColor(bg)
            // GradientDrawable takes an x,y radius pair per corner in the order top-left,
            // top-right, bottom-right, bottom-left.
            cornerRadii = floatArrayOf(tl * scale, tl * scale, tr * scale, tr * scale, br * scale, br * scale, bl * scale, bl * scale)
            border?.let { setStroke(maxOf(1, Math.round(strokePx * scale)), it) }
        }

    // Layout params
    fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h).apply {
        this.weight = weight
    }

    /**
     * This only works once layoutParams are already MarginLayoutParams, such as those from lp;
     * otherwise nothing changes. Margins are not scaled, and the view is returned for chaining.
     */
    fun View.margins(l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0) = apply {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(l, t, r, b)
    }
}
