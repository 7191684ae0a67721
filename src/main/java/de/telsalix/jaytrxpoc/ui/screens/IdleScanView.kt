/*
 * Builds the idle screen as one vertical layout. From top to bottom it holds an optional status
 * strip, a header row, a 1 px divider, a card listing recent heard entries, and the footer. The
 * header has the profile label and a SCAN badge on the left, and the own callsign and monitor
 * count on the right. The profile label is drawn from three private fields, so setOnline and
 * setProfileName can each change one part while refreshProfile redraws text and colour from all of
 * them. setEntries discards and rebuilds the list rows on every call.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.data.HeardEntry
import de.telsalix.jaytrxpoc.ui.Format
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.Theme.MATCH
import de.telsalix.jaytrxpoc.ui.Theme.WRAP
import de.telsalix.jaytrxpoc.ui.Theme.col
import de.telsalix.jaytrxpoc.ui.Theme.lp
import de.telsalix.jaytrxpoc.ui.Theme.px
import de.telsalix.jaytrxpoc.ui.Theme.tv
import de.telsalix.jaytrxpoc.ui.widgets.Footer
import de.telsalix.jaytrxpoc.ui.widgets.StatusBar

/**
 * Idle view: profile + SCAN badge (left), own callsign + Monitor-TG count
 * (right), up to 5 recent rows, footer.
 */
class IdleScanView(ctx: Context) : LinearLayout(ctx) {
    private val profile = tv(ctx, "DEMO HOME", 15, 0xFF3EE08A.toInt(), true)
    private val ownCall = tv(ctx, "N0CALL", 15, 0xFFCFE8F5.toInt(), true, Gravity.END)
    private val monCount = tv(ctx, "0 Monitor-TGs", 12, 0xFF8FA9B6.toInt(), true, Gravity.END)
    private val listBox = col(ctx)
    val footer = Footer(ctx)

    /** Status strip — hidden until enabled. */
    val statusBar = StatusBar(ctx).apply { visibility = GONE }

    /** Statuszeile am oberen Rand ein-/ausblenden. */
    fun setStatusBar(on: Boolean) {
        statusBar.visibility = if (on) VISIBLE else GONE
        // Top padding drops to zero while the strip is shown, so the strip sits at the top edge;
        // when hidden it returns to the same 9 px top padding that init sets.
        setPadding(px(12), px(if (on) 0 else 9), px(12), px(9))
    }

    init {
        orientation = VERTICAL
        setPadding(px(12), px(9), px(12), px(9))
        setBackgroundColor(0xFF060809.toInt())

        // Statuszeile ganz oben.
        addView(statusBar,
            lp(MATCH, WRAP).apply { bottomMargin = px(2) })

        addView(Theme.row(ctx).apply {
            gravity = Gravity.TOP
            addView(col(ctx).apply {
                addView(profile)
                // SCAN badge below the profile name.
                addView(tv(ctx, "SCAN", 12, 0xFF241A03.toInt(), true).apply {
                    setPadding(px(9), px(1), px(9), px(1))
                    background = Theme.rounded(0xFFF0B429.toInt(), null, 3)
                }, lp(WRAP, WRAP).apply { topMargin = px(3) })
            }, lp(WRAP, WRAP))
            // A zero-size view with weight 1 takes all spare width, which pushes the callsign
            // column to the right edge.
            addView(View(ctx), lp(0, 0, 1f))
            addView(col(ctx).apply {
                gravity = Gravity.END
                addView(ownCall)
                addView(monCount, lp(WRAP, WRAP).apply { topMargin = px(3) })
            }, lp(WRAP, WRAP))
        }, lp(MATCH, WRAP))

        addView(View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) },
            lp(MATCH, px(1)).apply { topMargin = px(7) })

        // Height 0 with weight 1 lets the card fill whatever vertical space the header, divider
        // and footer leave free.
        addView(col(ctx).apply {
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF2A3F4A.toInt(), 8)
            setPadding(px(9), px(7), px(9), px(7))
            addView(tv(ctx, "ZULETZT AKTIV", 10, 0xFFF0B429.toInt(), true),
                lp(WRAP, WRAP).apply { bottomMargin = px(5) })
            addView(listBox, lp(MATCH, WRAP))
        }, lp(MATCH, 0, 1f).apply { topMargin = px(8) })

        addView(footer, lp(MATCH, WRAP).apply { topMargin = px(8) })
    }

    /**
     * These start empty and offline, but refreshProfile is not called from init, so the label
     * keeps "DEMO HOME" until setProfileName or setOnline is first called.
     */
    private var pName = ""
    private var pOnline = false
    private var pProblem = false

    fun setMonitorCount(n: Int) { monCount.text = "$n Monitor-TGs" }

    /** Verbindungsstatus am Profil: online »« grün, offline «» rot,
     *  online mit Verbindungsproblem gelb. */
    fun setOnline(online: Boolean, problem: Boolean = false) {
        pOnline = online; pProblem = problem; refreshProfile()
    }

    /** Aktives Profil setzen. */
    fun setProfileName(n: String) { pName = n; refreshProfile() }

    private fun refreshProfile() {
        profile.text = "${if (pOnline) "»«" else "«»"} $pName"
        // The problem flag is tested before the online flag, so it wins. With online=true and
        // problem=true the label is yellow with »«. With online=false and problem=true it is also
        // yellow, but the marker is still «».
        profile.setTextColor(when {
            pProblem -> 0xFFFFC21E.toInt()   // Verbindungsproblem
            pOnline -> 0xFF3EE08A.toInt()
            else -> 0xFFE24B4A.toInt()       // rot = offline
        })
    }
    fun setOwnCall(c: String) { ownCall.text = c }

    fun setEntries(entries: List<HeardEntry>) {
        listBox.removeAllViews()
        // Only the first five entries are drawn, and index 0 gets the brighter "hot" colours. A
        // row counts as last if it is the final entry or the fifth row. With 8 entries, row 4 has
        // no divider under it; with 3 entries, row 2 has none.
        entries.take(5).forEachIndexed { i, e -> listBox.addView(row(e, i == 0, i == entries.size - 1 || i == 4)) }
    }

    /**
     * Each row is a column holding one horizontal line and an optional 1 px divider. The callsign
     * sits left, the TG is centred in a weighted middle cell, and the clock time sits right.
     */
    private fun row(e: HeardEntry, hot: Boolean, last: Boolean): View =
        col(context).apply {
            addView(Theme.row(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, px(5), 0, px(5))
                // Zeile: Callsign · TG · Uhrzeit.
                addView(tv(context, e.call, 15, if (hot) 0xFFFFFFFF.toInt() else 0xFFDFE8EC.toInt(), true),
                    lp(WRAP, WRAP))
                addView(tv(context, "TG ${e.tg}", 11, 0xFF7D99A6.toInt(), false, Gravity.CENTER_HORIZONTAL), lp(0, WRAP, 1f))
                addView(tv(context, Format.clock(e.at), 12, if (hot) 0xFFCFE8F5.toInt() else 0xFF9FB4C0.toInt(), true, Gravity.END),
                    lp(WRAP, WRAP))
            }, lp(MATCH, WRAP))
            if (!last) addView(View(context).apply { setBackgroundColor(0xFF141E26.toInt()) },
                lp(MATCH, px(1)))
        }
}
