/*
 * Builds the radio app's main screen as one vertical LinearLayout and offers setters that other
 * code calls to show radio, profile, call and talkgroup state. The constructor picks a portrait or
 * a landscape tree once, from Theme.isLandscape(), and the four landscape flags only change how
 * the landscape tree is built. Child views are created as properties and then placed by the build
 * functions, so each one gets exactly one parent. The private tx and rxActive flags and the cached
 * profile and bar fields let later calls redraw from stored state. Some setters do nothing while
 * tx is set, and others act only while it is set. Touch listeners call the public callback
 * properties at the moment of the tap, so callers may replace the callbacks at any time.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import de.telsalix.jaytrxpoc.hw.PocKeys
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.AutoFitTextView
import de.telsalix.jaytrxpoc.ui.widgets.Footer
import de.telsalix.jaytrxpoc.ui.widgets.InfoBar
import de.telsalix.jaytrxpoc.ui.widgets.MeterBar
import de.telsalix.jaytrxpoc.ui.widgets.StatusBar

/**
 * Haupt-Ansicht.
 * Portrait: alle Bloecke untereinander. Landscape: Info-Block und Seiten-Slots nebeneinander.
 */
class MainScreenView(
    ctx: Context,
    /** Landscape: Info-Spalte mit PTT-Slot darunter, rechter Slot breiter. */
    private val landscapeLarge: Boolean = false,
    /** Kompaktes Landscape: Sprecher/Status in der Meter-Zeile, keine Skala. */
    private val landscapeWide: Boolean = false,
    /** Landscape ohne Bottom-Slot; lange druecken = Menue. */
    private val hideBottomBar: Boolean = false,
    /** Landscape-Seiten tauschen. */
    private val landscapeSwap: Boolean = false
) : LinearLayout(ctx) {

    /** Geraete mit Drehknopf: alle ohne Touch sowie P60/TM7/T320. */
    companion object {
        /**
         * Computed on each read and not cached. It is true for every non-touch device and for the
         * three PocKeys device flags. The knobRole visibility is fixed from it at construction,
         * and setKnobRole checks it again on every call.
         */
        val HAS_KNOB: Boolean
            get() = !Theme.isTouch() || PocKeys.IS_P60 || PocKeys.IS_TM7 || PocKeys.IS_T320
    }
    /** Langer Druck auf den mittigen Griff: Seiten tauschen. */
    var onSwapSides: () -> Unit = {}

    /** Langer Druck auf die Ansicht, wenn kein Bottom-Slot da ist. */
    var onMenuFallback: () -> Unit = {}

    /**
     * Set only by buildLandscape and left null in portrait. setStatusBar relies on that null to
     * tell which layout was built when it picks the top padding.
     */
    var landscapeInfoBlock: View? = null
        private set

    /**
     * The text starts as a placeholder. refreshProfile replaces the text and the colour from
     * pName, pOnline and pProblem.
     */
    private val profile = AutoFitTextView(ctx).apply {
        maxPx = 15f; minPx = 7f; safetyPx = 4; gravity = Gravity.END
        setTextColor(0xFF3EE08A.toInt()); setAutoText("DEMO HOME")
    } // Profil-Name
    /**
     * Assigned in buildHeader. Both build paths call buildHeader exactly once from init, so the
     * field is set before any public method can run.
     */
    private lateinit var segRow: LinearLayout   // RX/TX-Segmentzeile
    /**
     * segCell reads the View's own context. This works in a property initializer because the
     * LinearLayout super constructor has already run.
     */
    private val segRx = segCell("RX")
    private val segTx = segCell("TX")
    private val segMode = segCell("S")          // Modus S/H/L
    var onModeTap: () -> Unit = {}
    /**
     * The APRS, message and lock cells start GONE and take up no space until their setters show
     * them.
     */
    private val segAprs = segCell("A").apply { visibility = android.view.View.GONE } // APRS da
    private val segMsg = segCell("✉").apply { visibility = android.view.View.GONE } // neue Meldung da
    private val segLock = segCell("🔒").apply {
        visibility = android.view.View.GONE; setTextColor(0xFFFFC21E.toInt())
    } // Kanal-Sperre
    /**
     * Where it is placed depends on the layout. In landscapeWide it sits in the meter header row,
     * and in every other layout it sits in statusRow. Only one of those two places is ever built,
     * so the view is never added twice.
     */
    private val statusLine = Theme.tv(ctx, "", 12, 0xFF8FA9B6.toInt(), true, Gravity.END).apply {
        maxLines = 1; setSingleLine(true)
    } // Statuszeile
    /**
     * Capped at 90 dp-scaled pixels and cut with an ellipsis, so a long talker preview cannot push
     * the status text out of the row.
     */
    private val swLine = Theme.tv(ctx, "", 12, 0xFF8FD0F8.toInt(), true, Gravity.START).apply {
        maxLines = 1; setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.END; maxWidth = Theme.px(90)
    } // Sprecher-Vorschau links
    /**
     * GONE is final when HAS_KNOB is false, because setKnobRole then returns before it touches the
     * view.
     */
    private val knobRole = Theme.tv(ctx, "", 12, 0xFF8FA9B6.toInt(), true, Gravity.CENTER)
        .apply { visibility = if (HAS_KNOB) View.VISIBLE else View.GONE } // Knopf-Modus (Vol/TG)
    private val dmrDot = Theme.tv(ctx, "●", 11, 0xFF8FD0F8.toInt(), true).apply {
        visibility = android.view.View.GONE
    } // DMR verbunden
    private val ownCall = AutoFitTextView(ctx).apply {
        maxPx = 13f; minPx = 7f; safetyPx = 3; gravity = Gravity.START
        setTextColor(0xFFCFE8F5.toInt()); setAutoText("N0CALL")
    }
    private val sub = Theme.tv(ctx, "", 13, 0xFFCFE8F5.toInt(), true, Gravity.END)
    private val segNet = segCell("FM").apply { visibility = android.view.View.GONE } // Netz-Badge

    private val mLabel = Theme.tv(ctx, "RX SIGNAL", 10, 0xFF3EE08A.toInt(), true)
    private val mVal = Theme.tv(ctx, "", 11, 0xFFB8C8D2.toInt(), true, Gravity.END)
    /**
     * Filled with exactly seven cells by buildMeter, which runs once per construction. setTx
     * indexes cells 0 to 6 and so needs this list to be filled before it runs.
     */
    private val scaleCells = mutableListOf<TextView>()
    private val bar = MeterBar(ctx)

    private val bigCall = AutoFitTextView(ctx).apply {
        // Only a lower bound is set here. The upper bound, maxHeightPx, is written by the layout
        // listener in buildCallArea.
        minPx = 10f // grosse Zeile: nie unter 10px schrumpfen
    }
    private val name = Theme.tv(ctx, "", 15, 0xFFE8F0F4.toInt(), false, Gravity.CENTER_HORIZONTAL)
    private val loc = AutoFitTextView(ctx).apply {
        maxPx = 12f; minPx = 8f; safetyPx = 4; setTextColor(0xFF8FA9B6.toInt())
    }

    // Screensaver: VFO-Kanal-Anzeige statt Call
    private val vfoTag = Theme.tv(ctx, "VFO", 11, 0xFF5B8CFF.toInt(), true)
    private val mhzTag = Theme.tv(ctx, "MHz", 11, 0xFF8FA9B6.toInt(), true, Gravity.END)
    private val brand = Theme.tv(ctx, "JaYTrX-App", 12, 0xFF8FD0F8.toInt(), true, Gravity.CENTER_HORIZONTAL).apply {
        setShadowLayer(Theme.px(7).toFloat(), 0f, 0f, 0xFF5B8CFF.toInt()) // dezentes Leuchten
        visibility = android.view.View.GONE // nur im Screensaver
    }
    private val tgNum = Theme.tv(ctx, "TG —", 16, 0xFFFFC21E.toInt(), true)
    private val tgName = Theme.tv(ctx, "", 12, 0xFF8FA9B6.toInt(), true, Gravity.END)

    val footer = Footer(ctx)
    /**
     * It is always added to the layout. syncBar writes to externalBar instead whenever one is set.
     */
    val privCallBar = InfoBar(ctx) // wird ausgeblendet, solange externalBar gesetzt ist
    /** Externe Leiste, die statt privCallBar benutzt wird. */
    var externalBar: InfoBar? = null
        set(v) { field = v; syncBar() }
    var onEndPrivateCall: () -> Unit = {}
    var onStopLiveScan: () -> Unit = {}
    /**
     * These five fields hold the last bar request, so syncBar can rebuild the bar after either
     * setter or after a change of externalBar.
     */
    private var barPeer = ""
    private var barLive = false
    private var barWaiting = false
    private var barLiveSmall = ""
    private var barLiveTg = ""

    /** Update-Hinweis "alt → neu" unter der Statusleiste (leer = aus). */
    private val updateBar = Theme.tv(ctx, "", 11, 0xFFFFC21E.toInt(), true, Gravity.CENTER).apply { visibility = GONE }

    /**
     * The prefixed text is set even when the input is blank. The view is simply hidden in that
     * case.
     */
    fun setUpdateBar(text: String) {
        updateBar.text = "⬆ UPDATE $text"
        updateBar.visibility = if (text.isBlank()) GONE else VISIBLE
    }

    /** Oberste Zeile mit Statusinfos (standardmaessig aus). */
    val statusBar = StatusBar(ctx).apply { visibility = GONE }

    /** Statusleiste ein/aus; oberer Innenabstand entfaellt bei sichtbarer Leiste. */
    fun setStatusBar(on: Boolean) {
        // Only the top padding is changed here. The top values, 9 for portrait, 3 for
        // landscapeWide and 7 for other landscape, repeat the values the build functions use. For
        // example, a non-wide landscape view with the bar turned off gets Theme.px(7) back.
        statusBar.visibility = if (on) VISIBLE else GONE
        // Keeps the side and bottom padding of the built layout; only the top edge
        // depends on the status bar.
        val top = if (landscapeInfoBlock == null) 9 else if (landscapeWide) 3 else 7
        setPadding(paddingLeft, Theme.px(if (on) 0 else top), paddingRight, paddingBottom)
    }

    /** Landscape-Slots fuer externe Inhalte; Reihenfolge folgt landscapeSwap. */
    val landscapePttSlot: FrameLayout = FrameLayout(ctx)
    val landscapeRightSlot: FrameLayout = FrameLayout(ctx)
    val landscapeBottomSlot: FrameLayout = FrameLayout(ctx)
    val landscapeLeftSlot: FrameLayout = FrameLayout(ctx)

    /**
     * Called only when the layout is not landscapeWide. In that layout swLine and statusLine are
     * placed in the meter row instead.
     */
    private fun statusRow(ctx: Context): View {
        val r = Theme.row(ctx); r.gravity = Gravity.CENTER_VERTICAL
        r.addView(swLine, Theme.lp(Theme.WRAP, Theme.WRAP))
        r.addView(statusLine, Theme.lp(0, Theme.WRAP, 1f))
        return r
    }

    /**
     * setTx and setMode must come after the build. setTx writes to scaleCells and bigCall, and
     * both setTx and setMode restyle the segment cells.
     */
    init {
        setBackgroundColor(0xFF060809.toInt())
        // The orientation is read once here. A later rotation does not rebuild this tree, so a
        // different orientation needs a new instance.
        if (Theme.isLandscape()) buildLandscape(ctx) else buildPortrait(ctx)
        setTx(false)
        setMode(0)
    }

    /**
     * The call area gets height 0 with weight 1, so it takes every pixel the fixed-height rows
     * leave over. Its layout listener then fits the call text into that space.
     */
    private fun buildPortrait(ctx: Context) {
        orientation = VERTICAL
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        // 1) Statusleiste + Header
        addView(statusBar, Theme.lp(Theme.MATCH, Theme.WRAP).apply { bottomMargin = Theme.px(1) })
        addView(updateBar, Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(buildHeader(ctx), Theme.lp(Theme.MATCH, Theme.WRAP))
        // 2) Trennlinie
        addView(divider(ctx), Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(6) })
        // 3) Signal-Meter
        addView(buildMeter(ctx), Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(7) })
        // 3b) darunter: Sprecher links | Status rechts
        addView(statusRow(ctx), Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(5) })
        // 4) Hauptblock: Call + Location
        addView(buildCallArea(ctx), Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(4) })
        // 5) TG/Name
        addView(buildTgFrame(ctx), Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(7) })
        // 6) Privatcall-/Live-Scan-Zeile
        addView(privCallBar, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(6) })
        // 7) Footer
        addView(footer, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(6) })
    }

    /**
     * The middle row gets weight 1, so the info block and the slots share the height left between
     * the header and the bottom bar.
     */
    private fun buildLandscape(ctx: Context) {
        orientation = VERTICAL
        if (landscapeWide) setPadding(Theme.px(8), Theme.px(3), Theme.px(8), Theme.px(3))
        else setPadding(Theme.px(10), Theme.px(7), Theme.px(10), Theme.px(6))
        addView(statusBar, Theme.lp(Theme.MATCH, Theme.WRAP).apply { bottomMargin = Theme.px(1) })
        addView(updateBar, Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(buildHeader(ctx), Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(divider(ctx), Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(5) })
        val row = Theme.row(ctx)
        // Info-Block: alles untereinander. Wide: Status steckt in der Meter-Zeile,
        // sonst eigene Statuszeile unter dem Meter.
        val mid = Theme.col(ctx)
        // Wide mode uses tighter margins all through this column, 2 or 3 against 5 or 6, to match
        // its smaller padding.
        mid.addView(buildMeter(ctx), Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(if (landscapeWide) 2 else 6) })
        if (!landscapeWide) mid.addView(statusRow(ctx), Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
        mid.addView(buildCallArea(ctx), Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(if (landscapeWide) 3 else 5) })
        mid.addView(buildTgFrame(ctx), Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(if (landscapeWide) 3 else 6) })
        // In wide mode there is no scale row or status row, so the freed space goes to a 15px
        // talkgroup number and a larger cap on the location text.
        if (landscapeWide) { tgNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.fpx(15f)); loc.maxPx = 15f }
        landscapeInfoBlock = mid

        fun vLp() = Theme.lp(Theme.px(1), Theme.MATCH).apply { marginStart = Theme.px(10); marginEnd = Theme.px(10) }
        // The handle column is 28px wide, the same size as the square button that landscapeHandle
        // centres in it.
        fun hLp() = Theme.lp(Theme.px(28), Theme.MATCH).apply { marginStart = Theme.px(2); marginEnd = Theme.px(2) }
        // There are three arrangements. Wide puts only the left slot, holding the info block,
        // across the whole row, with no handle and no right slot, and landscapeSwap has no effect.
        // Large puts the PTT slot under the info block and gives the right slot weight 1.3. The
        // default gives the left slot weight 1.3. With a 432px row after the 32px handle, 1
        // against 1.3 splits the space into about 188px and 244px.
        if (landscapeWide) {
            landscapeLeftSlot.addView(mid, FrameLayout.LayoutParams(Theme.MATCH, Theme.MATCH))
            row.addView(landscapeLeftSlot, Theme.lp(Theme.MATCH, Theme.MATCH))
        }
        else if (landscapeLarge) {
            mid.addView(landscapePttSlot, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(6) })
            if (landscapeSwap) {
                row.addView(landscapeRightSlot, Theme.lp(0, Theme.MATCH, 1.3f))
                row.addView(landscapeHandle(ctx), hLp())
                row.addView(mid, Theme.lp(0, Theme.MATCH, 1f))
            } else {
                row.addView(mid, Theme.lp(0, Theme.MATCH, 1f))
                row.addView(landscapeHandle(ctx), hLp())
                row.addView(landscapeRightSlot, Theme.lp(0, Theme.MATCH, 1.3f))
            }
        } else {
            landscapeLeftSlot.addView(mid, FrameLayout.LayoutParams(Theme.MATCH, Theme.MATCH))
            if (landscapeSwap) {
                row.addView(landscapeRightSlot, Theme.lp(0, Theme.MATCH, 1f))
                row.addView(landscapeHandle(ctx), hLp())
                row.addView(landscapeLeftSlot, Theme.lp(0, Theme.MATCH, 1.3f))
            } else {
                row.addView(landscapeLeftSlot, Theme.lp(0, Theme.MATCH, 1.3f))
                row.addView(landscapeHandle(ctx), hLp())
                row.addView(landscapeRightSlot, Theme.lp(0, Theme.MATCH, 1f))
            }
        }
        // One spacing value, 2 for wide and 6 otherwise, is shared by the row, the private call
        // bar, the divider and the bottom slot.
        val v = if (landscapeWide) 2 else 6
        addView(row, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(v) })
        val pc = Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(v) }
        addView(privCallBar, pc)
        if (!hideBottomBar) {
            addView(divider(ctx), Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(v) })
            addView(landscapeBottomSlot, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(v) })
        } else {
            // Ohne Bottom-Slot: lange druecken ueberall = Menue
            isLongClickable = true
            setOnLongClickListener { onMenuFallback(); true }
        }
    }

    /**
     * Mittiger Griff zwischen den Landscape-Seiten: lange druecken = onSwapSides.
     */
    private fun landscapeHandle(context: Context): View {
        // A 1px line runs the full height. Gravity 1 is Gravity.CENTER_HORIZONTAL, so the line is
        // centred behind the 28px button. Only a long press on the button reaches onSwapSides.
        val h = FrameLayout(context)
        h.addView(verticalLine(context), FrameLayout.LayoutParams(Theme.px(1), Theme.MATCH, 1))
        h.addView(Theme.tv(context, "⇄", 14, 0xFF8FA9B6.toInt(), true, Gravity.CENTER).apply {
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 14)
            isLongClickable = true
            setOnLongClickListener { onSwapSides(); true }
        }, FrameLayout.LayoutParams(Theme.px(28), Theme.px(28), Gravity.CENTER))
        return h
    }

    /** Senkrechte Trennlinie im Griff. */
    private fun verticalLine(context: Context): View = View(context).apply { setBackgroundColor(0xFF223040.toInt()) }

    /**
     * Builds two rows. Row 1 has the own call and the profile column with weight 1 each, around
     * the knob label. Row 2 has the segment cells, the lock badge centred between two spacers, and
     * the network badge with sub at the end.
     */
    private fun buildHeader(ctx: Context): View {
        val c = Theme.col(ctx)
        // Zeile 1: eigenes Call links | Knopf-Modus | Profil + DMR-Punkt rechts
        val r1 = Theme.row(ctx); r1.gravity = Gravity.TOP
        val colL = Theme.col(ctx)
        colL.addView(ownCall, Theme.lp(Theme.MATCH, Theme.WRAP))
        // Segmentzeile: RX | TX | Modus | APRS | Nachricht
        segRow = Theme.row(ctx); segRow.gravity = Gravity.CENTER_VERTICAL
        segRow.addView(segRx); segRow.addView(segTx)
        segRow.addView(segMode, Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(4) })
        segRow.addView(segAprs, Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(4) })
        segRow.addView(segMsg, Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(4) })
        // Tapping the segment row calls onHoldTap, the mode segment onModeTap, but only on touch devices.
        if (Theme.isTouch()) { segRow.isClickable = true; segRow.setOnClickListener { onHoldTap() }; segMode.setOnClickListener { onModeTap() } }
        val colR = Theme.col(ctx); colR.gravity = Gravity.END
        // Profil-Name mit dem DMR-Punkt direkt dahinter
        val profRow = Theme.row(ctx); profRow.gravity = Gravity.CENTER_VERTICAL
        // Profilangabe bekommt den Flex-Anteil, der DMR-Punkt bleibt daneben.
        profRow.addView(profile, Theme.lp(0, Theme.WRAP, 1f))
        profRow.addView(dmrDot, Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(4) })
        colR.addView(profRow, Theme.lp(Theme.MATCH, Theme.WRAP))
        // Touch: Tipp bzw. langer Druck auf das Profil
        if (Theme.isTouch()) {
            profile.isClickable = true
            profile.setOnClickListener { onProfileTap() }
            profile.setOnLongClickListener { onProfileLong(); true }
        }
        r1.addView(colL, Theme.lp(0, Theme.WRAP, 1f))
        r1.addView(knobRole, Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(4); marginEnd = Theme.px(4) })
        r1.addView(colR, Theme.lp(0, Theme.WRAP, 1f))
        c.addView(r1, Theme.lp(Theme.MATCH, Theme.WRAP))

        // Zeile 2: Segmente links | Sperre mittig | Netz-Badge + Sub rechts
        val r2 = Theme.row(ctx); r2.gravity = Gravity.CENTER_VERTICAL
        r2.addView(segRow, Theme.lp(Theme.WRAP, Theme.WRAP))
        // Two spacers of equal weight place segLock in the middle of the free space between the
        // segments and the badges.
        r2.addView(android.view.View(ctx), Theme.lp(0, Theme.px(1), 1f)) // Abstandhalter
        // 🔒 Kanal-Sperre (nur wenn aktiv)
        r2.addView(segLock, Theme.lp(Theme.WRAP, Theme.WRAP))
        r2.addView(android.view.View(ctx), Theme.lp(0, Theme.px(1), 1f)) // Abstandhalter
        r2.addView(segNet, Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginEnd = Theme.px(5) })
        r2.addView(sub, Theme.lp(Theme.WRAP, Theme.WRAP))
        c.addView(r2, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(3) })
        return c
    }

    /**
     * Every segment cell starts with the same dim colour and padding. The setters that show a cell
     * add its background and colour.
     */
    private fun segCell(t: String) = Theme.tv(context, t, 11, 0xFF5A6A76.toInt(), true)
        .apply { setPadding(Theme.px(5), Theme.px(1), Theme.px(5), Theme.px(1)) }

    /**
     * The seven scale cells are always created, even in landscapeWide where their row is not
     * attached. This lets setTx label them the same way in every layout.
     */
    private fun buildMeter(ctx: Context): View {
        val c = Theme.col(ctx)
        // Kopfzeile: Label + Wert (Wide: zusaetzlich Sprecher und Status)
        val ml = Theme.row(ctx)
        ml.gravity = Gravity.CENTER_VERTICAL
        ml.addView(mLabel, Theme.lp(Theme.WRAP, Theme.WRAP))
        if (landscapeWide) {
            ml.addView(swLine, Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(6) })
            ml.addView(mVal, Theme.lp(0, Theme.WRAP, 1f))
            ml.addView(statusLine, Theme.lp(Theme.WRAP, Theme.WRAP).apply { marginStart = Theme.px(6) })
        } else ml.addView(mVal, Theme.lp(0, Theme.WRAP, 1f))
        c.addView(ml)
        // Skala: 7 Zellen (im Wide-Layout nicht angezeigt)
        val sr = Theme.row(ctx)
        // The outer cells align to the edges and the inner cells centre, so with equal weights the
        // labels spread across the full bar width.
        repeat(7) { i ->
            scaleCells += Theme.tv(ctx, "", 9, 0xFFD5DCE2.toInt(), true,
                when (i) { 0 -> Gravity.START; 6 -> Gravity.END; else -> Gravity.CENTER_HORIZONTAL })
            sr.addView(scaleCells[i], Theme.lp(0, Theme.WRAP, 1f))
        }
        if (!landscapeWide) c.addView(sr, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(2); bottomMargin = Theme.px(2) })
        // The bar is 6px high in wide mode and 9px otherwise. Wide mode adds a 2px top margin
        // because it has no scale row above the bar.
        c.addView(bar, Theme.lp(Theme.MATCH, Theme.px(if (landscapeWide) 6 else 9)).apply { if (landscapeWide) topMargin = Theme.px(2) })
        return c
    }

    private lateinit var qrgTags: LinearLayout // VFO/MHz-Zeile im Screensaver
    /**
     * Wrapping the location divider together with loc means one visibility change hides both the
     * line and the text.
     */
    private lateinit var locWrap: LinearLayout // Trennlinie+Loc im Container, damit sie mit ausgeblendet wird

    /**
     * Called once per build. It also assigns qrgTags and locWrap, which setCall and
     * setScreensaverQrg need.
     */
    private fun buildCallArea(ctx: Context): View {
        val wrap = LinearLayout(ctx)
        wrap.orientation = VERTICAL; wrap.gravity = Gravity.CENTER
        val frame = Theme.col(ctx)
        frame.gravity = Gravity.CENTER_HORIZONTAL
        frame.background = Theme.rounded(0xFF0A1015.toInt(), 0xFF2A3F4A.toInt(), 8)
        frame.setPadding(Theme.px(14), Theme.px(7), Theme.px(14), Theme.px(7))

        qrgTags = Theme.row(ctx).apply {
            visibility = android.view.View.GONE
            addView(vfoTag, Theme.lp(Theme.WRAP, Theme.WRAP))
            addView(mhzTag, Theme.lp(0, Theme.WRAP, 1f))
        }
        frame.addView(qrgTags, Theme.lp(Theme.MATCH, Theme.WRAP))
        bigCall.gravity = Gravity.CENTER_HORIZONTAL
        frame.addView(bigCall, Theme.lp(Theme.MATCH, Theme.WRAP))
        frame.addView(name, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(3) })
        // Trennlinie + Ort: im Container → bei leerer Zeile mit weg
        locWrap = LinearLayout(ctx).apply { orientation = VERTICAL }
        locWrap.addView(divider(ctx).apply { setBackgroundColor(0xFF1C2A33.toInt()) }, Theme.lp(Theme.MATCH, Theme.px(1)))
        loc.gravity = Gravity.CENTER_HORIZONTAL
        locWrap.addView(loc, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(3) })
        frame.addView(locWrap, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
        frame.addView(brand, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(5) })
        wrap.addView(frame, Theme.lp(Theme.MATCH, Theme.WRAP))
        // Große Call-Anzeige nutzt nur den Restplatz: ihre Höhe wird aus der
        // gemessenen Gesamthöhe abgeleitet; lieber kleinerer Text als eine
        // ausgeschnittene Call-Zeile.
        wrap.viewTreeObserver.addOnGlobalLayoutListener {
            val inner = wrap.height - Theme.px(7) * 2 - Theme.px(4)
            val top = (if (qrgTags.visibility == VISIBLE) qrgTags.height else 0)
            val nameH = (if (name.visibility == VISIBLE) name.height + Theme.px(3) else 0)
            val locH = (if (locWrap.visibility == VISIBLE) locWrap.height + Theme.px(4) else 0)
            val brandH = (if (brand.visibility == VISIBLE) brand.height + Theme.px(5) else 0)
            val available = (inner - top - nameH - locH - brandH).coerceAtLeast(Theme.px(16))
            if (bigCall.maxHeightPx != available) { bigCall.maxHeightPx = available; bigCall.requestLayout() }
        }
        return wrap
    }

    /**
     * The row takes taps only on touch devices. The lambda reads onTgTap at click time, so a value
     * assigned after construction is used.
     */
    private fun buildTgFrame(ctx: Context): View {
        val row = Theme.row(ctx)
        row.gravity = Gravity.CENTER_VERTICAL
        row.background = Theme.rounded(0xFF0A1015.toInt(), 0xFF2A3F4A.toInt(), 8)
        row.setPadding(Theme.px(10), Theme.px(6), Theme.px(10), Theme.px(6))
        row.addView(tgNum, Theme.lp(Theme.WRAP, Theme.WRAP))
        row.addView(tgName, Theme.lp(0, Theme.WRAP, 1f))
        if (Theme.isTouch()) { row.isClickable = true; row.setOnClickListener { onTgTap() } }
        return row
    }

    var onTgTap: () -> Unit = {}

    private fun divider(ctx: Context) = View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) }

    /**
     * Gates several setters: setSMeter, setChatBadge and setCallActive do nothing while it is set,
     * and setVu and setTot act only while it is set.
     */
    private var tx = false

    /** TX schaltet Label, Skala und Pegelanzeige (dBFS/Clip). */
    fun setTx(isTx: Boolean) {
        tx = isTx
        styleSegment()
        mLabel.text = if (tx) "TX AUSSTEUERUNG" else "RX SIGNAL"
        mLabel.setTextColor(if (tx) 0xFFFF8A8A.toInt() else 0xFF3EE08A.toInt())
        bar.mode = if (tx) MeterBar.Mode.VU else MeterBar.Mode.S_METER
        bigCall.setTextColor(if (tx) 0xFFFFD9D9.toInt() else 0xFFFFFFFF.toInt())
        val labels = if (tx) listOf("-20", "-10", "-6", "-3", "0", "+3", "CLIP")
                     else listOf("-40", "-30", "-20", "-12", "-6", "-3", "0")
        val hotFrom = if (tx) 4 else 5 // ab dieser Zelle rot
        labels.forEachIndexed { i, s ->
            scaleCells[i].text = s
            scaleCells[i].setTextColor(if (i >= hotFrom) 0xFFE24B4A.toInt() else 0xFFD5DCE2.toInt())
        }
        if (!tx) { mVal.text = ""; bar.level = 0f }
    }

    /** RX-Zustand in der Segmentleiste anzeigen. */
    fun setRxActive(active: Boolean) {
        // The segment is restyled only when the value changes, so a receiver that repeats the same
        // state does not rebuild the drawables.
        if (rxActive != active) { rxActive = active; styleSegment() }
    }
    private var rxActive = false

    /** Call-Schrift hell bei aktivem Ruf, sonst gedimmt (nicht waehrend TX). */
    fun setCallActive(active: Boolean) { if (!tx) bigCall.setTextColor(if (active) 0xFFFFFFFF.toInt() else 0xFF77848E.toInt()) }

    /** Segmentleiste: RX gruen bei Empfang (nicht waehrend TX), TX rot beim Senden. */
    private fun styleSegment() {
        if (rxActive && !tx) {
            segRx.background = Theme.roundedCorners(0xFF22C55E.toInt(), null, 3, 0, 0, 3)
            segRx.setTextColor(0xFF04140A.toInt())
        } else {
            segRx.background = Theme.roundedCorners(0xFF060809.toInt(), 0xFF2A3540.toInt(), 3, 0, 0, 3)
            segRx.setTextColor(0xFF5A6A76.toInt())
        }
        // TX: rote Zelle mit dunklem Text
        if (tx) {
            segTx.background = Theme.roundedCorners(0xFFE24B4A.toInt(), null, 0, 3, 3, 0)
            segTx.setTextColor(0xFF1A0505.toInt())
        } else {
            segTx.background = Theme.roundedCorners(0xFF060809.toInt(), 0xFF2A3540.toInt(), 0, 3, 3, 0)
            segTx.setTextColor(0xFF5A6A76.toInt())
        }
    }

    /**
     * These are cached so that setOnline and setProfileName can each redraw the full text and
     * colour through refreshProfile.
     */
    private var pOnline = false
    private var pProblem = false
    private var pName = ""

    /** Onlinezustand des Profils; bestimmt die Farbe des Profilfelds. */
    fun setOnline(online: Boolean, problem: Boolean = false) {
        pOnline = online; pProblem = problem; refreshProfile()
    }

    /** Profil-Namen (getrimmt) setzen und anzeigen. */
    fun setProfileName(n: String) { pName = n.trim(); refreshProfile() }

    private fun refreshProfile() {
        profile.setAutoText(pName)
        // The order decides the colour: problem wins over online. So setOnline(true, true) shows
        // the problem colour, and neither flag set shows the offline colour.
        profile.setTextColor(when {
            pProblem -> 0xFFFFC21E.toInt(); pOnline -> 0xFF3EE08A.toInt(); else -> 0xFFE24B4A.toInt()
        })
    }

    /** DMR-Verbindungspunkt neben dem Profil-Namen (gruen=verbunden). */
    fun setDmrDot(connected: Boolean) { dmrDot.visibility = if (connected) VISIBLE else GONE; dmrDot.setTextColor(0xFF3EE08A.toInt()) }

    fun setOwnCall(c: String) { ownCall.setAutoText(c) }

    /** Sprecher-Vorschau. */
    fun setTalkerSw(sw: String) { swLine.text = sw }
    /**
     * Also colours the label, so the talkgroup mode stands out from the volume mode.
     */
    fun setKnobRole(tgMode: Boolean) { if (!HAS_KNOB) return; knobRole.text = if (tgMode) "(TG)" else "(Vol)"; knobRole.setTextColor(if (tgMode) 0xFFF0B429.toInt() else 0xFF8FA9B6.toInt()) }

    /** Zugriff auf das Sperr-Badge. */
    fun lockBadgeView(): View = segLock

    /**
     * The view itself is handed out by lockBadgeView, so other code can work with the same view
     * that this method shows and hides.
     */
    fun setLockBadge(on: Boolean) { segLock.visibility = if (on) android.view.View.VISIBLE else android.view.View.GONE }

    /** Statuszeile: Text und Farbe. */
    fun setStatus(text: String, color: Int) {
        statusLine.text = text; statusLine.setTextColor(color)
    }

    /** Chat-Badge mit Anzahl ungelesener Nachrichten (nicht waehrend TX). */
    fun setChatBadge(enabled: Boolean, unread: Int) {
        if (tx) return
        if (!enabled) { sub.text = ""; sub.setTextColor(0xFFCFE8F5.toInt()) }
        else if (unread > 0) { sub.text = "💬 $unread"; sub.setTextColor(0xFFF0B429.toInt()) }
        else { sub.text = "💬"; sub.setTextColor(0xFF3EE08A.toInt()) }
    }

    /**
     * Writes to the same sub view as the chat badge, and does so only while transmitting.
     */
    fun setTot(remainSec: Int) { if (tx) sub.text = "TOT ${remainSec}s" }

    /** RX: Balken + Wert-Text (nur ausserhalb von TX).
     *  @param level Balkenpegel
     *  @param text Wert-Anzeige */
    fun setSMeter(level: Float, text: String) {
        // RX readings that arrive during TX are dropped, so they cannot overwrite the VU display.
        if (tx) return
        bar.level = level
        mVal.text = text
    }

    /** TX: Aussteuerungsbalken + dB-Text (nur waehrend TX).
     *  @param level Balkenpegel
     *  @param dbText Wert-Anzeige */
    fun setVu(level: Float, dbText: String) {
        // The mirror of setSMeter. Readings that arrive outside TX are ignored.
        if (!tx) return
        bar.level = level
        mVal.text = dbText
    }

    /**
     * Undoes the screensaver state: it hides the frequency tags and the brand, restores the mono
     * font and removes the outline stroke. It does not set the text colour, which comes from setTx
     * or setCallActive. A blank first name or a blank location hides that line, and the call area
     * listener then gives the space to the call text.
     */
    fun setCall(call: String, firstName: String, locLine: String) {
        qrgTags.visibility = GONE; brand.visibility = GONE
        bigCall.typeface = Theme.MONO_BOLD
        bigCall.paint.style = Paint.Style.FILL
        bigCall.paint.strokeWidth = 0f // Outline aus
        bigCall.setAutoText(call)
        name.text = firstName
        name.visibility = if (firstName.isBlank()) GONE else VISIBLE
        loc.setAutoText(locLine)
        locWrap.visibility = if (locLine.isBlank()) GONE else VISIBLE
    }

    /** Screensaver: groß = VFO-Kanal-Frequenz; Name und Ort entfallen. */
    fun setScreensaverQrg(freq: String) {
        // Replaces the call with the frequency. It hides the name and location, shows the brand,
        // and draws the text with fill and a 1px stroke in the screensaver colour.
        qrgTags.visibility = VISIBLE; name.visibility = GONE; locWrap.visibility = GONE; brand.visibility = VISIBLE
        bigCall.typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        bigCall.paint.style = Paint.Style.FILL_AND_STROKE
        bigCall.paint.strokeWidth = Theme.px(1).toFloat() // Outline
        bigCall.setTextColor(0xFF5B8CFF.toInt())
        bigCall.setAutoText(freq)
    }

    /**
     * Resets both colours, since setScan, setPrivateCall and the DMR setters leave their own
     * colours on these views.
     */
    fun setTg(number: Int, tgNameStr: String) {
        tgNum.text = "TG $number"
        tgNum.setTextColor(0xFFFFC21E.toInt())
        tgName.text = tgNameStr
        tgName.setTextColor(0xFF8FA9B6.toInt())
    }

    /** Einzelruf-Leiste (leerer peer = aus). */
    fun setPrivateCallBar(peer: String, waiting: Boolean = false) {
        barPeer = peer; barWaiting = waiting; syncBar()
    }

    /** Live-Scan-Leiste. */
    fun setLiveScanBar(active: Boolean, small: String = "", tgText: String = "") {
        barLive = active; barLiveSmall = small; barLiveTg = tgText; syncBar()
    }

    /**
     * A non-blank peer wins over live scan. If both are set, the private call is shown and the
     * live scan shows again once the peer is cleared. When an external bar is in use, privCallBar
     * is hidden first, so only one bar is visible.
     */
    private fun syncBar() {
        val bar = externalBar ?: privCallBar
        if (bar !== privCallBar) privCallBar.hide()
        when {
            barPeer.isNotBlank() -> bar.show("📞", if (barWaiting) "es klingelt bei" else "EINZELRUF mit", barPeer, 0xFF3EE08A.toInt(), if (barWaiting) "Abbrechen" else "Beenden", "★ FAV = beenden") { onEndPrivateCall() }
            barLive -> bar.show("📡", barLiveSmall, barLiveTg, 0xFFFFC21E.toInt(), "Stopp", "PTT = Stopp") { onStopLiveScan() }
            else -> bar.hide()
        }
    }

    /** Privatruf: TG-Bereich zeigt die Gegenstelle. */
    fun setPrivateCall(peer: String) {
        tgNum.text = "PRIVATCALL"; tgNum.setTextColor(0xFF3EE08A.toInt())
        tgName.text = peer; tgName.setTextColor(0xFF3EE08A.toInt())
    }

    /**
     * A defaultTg below 1 shows SCAN in place of a number. For example, setScan(0, 5) shows SCAN
     * and SCAN · 5 TGs.
     */
    fun setScan(defaultTg: Int, tgCount: Int) {
        tgNum.text = if (defaultTg >= 1) "TG $defaultTg" else "SCAN"
        tgNum.setTextColor(0xFFF0B429.toInt())
        tgName.text = "SCAN · $tgCount TGs"
        tgName.setTextColor(0xFFF0B429.toInt())
    }

    /** Modus-Segment: 1 = H, 2 = L, sonst S. */
    fun setMode(mode: Int) {
        segMode.text = when (mode) { 1 -> "H"; 2 -> "L"; else -> "S" }
        val (pair, letter) = when (mode) {
            1 -> 0xFF8FD0F8.toInt() to 0xFF0B1622.toInt()
            2 -> 0xFFFFC21E.toInt() to 0xFF1A1305.toInt()
            else -> 0xFF22C55E.toInt() to 0xFF04140A.toInt()
        }
        segMode.background = Theme.rounded(pair, null, 3)
        segMode.setTextColor(letter)
    }

    /**
     * The style is applied only when the cell is shown. Hiding it keeps the old drawable until it
     * is shown again.
     */
    fun setAprs(active: Boolean) {
        segAprs.visibility = if (active) android.view.View.VISIBLE else android.view.View.GONE
        if (active) { segAprs.background = Theme.rounded(0xFFFFC21E.toInt(), null, 3); segAprs.setTextColor(0xFF1A1305.toInt()) }
    }

    /** Netz-Badge in der zweiten Header-Zeile: gefuellt oder nur umrandet. */
    fun setNetBadge(show: Boolean, label: String, color: Int, filled: Boolean) { segNet.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        if (show) { segNet.text = label
            if (filled) { segNet.background = Theme.rounded(color, null, 3); segNet.setTextColor(0xFF08120A.toInt()) }
            else { segNet.background = Theme.rounded(0x00000000, color, 3); segNet.setTextColor(color) } } }

    /**
     * Changes only the name part of the talkgroup frame and leaves tgNum as it is.
     */
    fun setDualWatchHint() { tgName.text = "DUALWATCH"; tgName.setTextColor(0xFFF0B429.toInt()) }

    /** DMR-Talkgroup im TG-Rahmen anzeigen. */
    fun setDmrTg(number: Int, name: String) {
        tgNum.text = if (number > 0) "TG $number" else "DMR"
        tgNum.setTextColor(0xFF8FD0F8.toInt())
        tgName.text = if (name.isBlank()) "DMR" else "DMR · $name"
        tgName.setTextColor(0xFF8FD0F8.toInt())
    }

    /** DMR-Privatruf im TG-Rahmen anzeigen. */
    fun setDmrPrivate(peer: String) {
        tgNum.text = "PRIVAT"; tgNum.setTextColor(0xFF3EE08A.toInt())
        tgName.text = "DMR · $peer"; tgName.setTextColor(0xFF3EE08A.toInt())
    }

    /** Ungelesene Nachricht liegt vor → gruenes ✉ in der Segmentzeile. */
    fun setUnreadMsg(has: Boolean) {
        // Like setAprs, the cell is styled only when it is shown.
        segMsg.visibility = if (has) android.view.View.VISIBLE else android.view.View.GONE
        if (has) { segMsg.background = Theme.rounded(0xFF3EE08A.toInt(), null, 3); segMsg.setTextColor(0xFF08120A.toInt()) }
    }

    /**
     * Read by the touch listeners at click time, so assigning these after construction takes
     * effect.
     */
    var onHoldTap: () -> Unit = {}
    var onProfileTap: () -> Unit = {}
    var onProfileLong: () -> Unit = {}

    fun setScanMode(scanning: Boolean) {}

}
