/*
 * Drives the slide-over settings menu as a stack of pages. Each Page has a build function that
 * turns the current host.state into MenuItems, and render() rebuilds the top page's rows on every
 * change, as touch cards or as keyed rows. pages and selStack change size together, and selStack
 * keeps each level's cursor. Row actions write into host.state, save, call the matching
 * host.apply* hook and usually re-render. APRS SSID edits wait in aprsPending until flushAprs runs
 * on a cursor move, on back or on close. stashForRecreate and resumeAfterRecreate carry the open
 * path across activity recreation through a companion field.
 */
package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.AprsSession
import de.telsalix.jaytrxpoc.audio.RingPlayer
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.AprsMessages
import de.telsalix.jaytrxpoc.data.AprsStore
import de.telsalix.jaytrxpoc.data.CallNames
import de.telsalix.jaytrxpoc.data.DmrHosts
import de.telsalix.jaytrxpoc.data.LandscapeVariant
import de.telsalix.jaytrxpoc.data.LiveServers
import de.telsalix.jaytrxpoc.data.NetworkProfile
import de.telsalix.jaytrxpoc.data.NodeLocations
import de.telsalix.jaytrxpoc.data.OrientationMode
import de.telsalix.jaytrxpoc.data.PositionSource
import de.telsalix.jaytrxpoc.data.PttMode
import de.telsalix.jaytrxpoc.data.QsyMode
import de.telsalix.jaytrxpoc.data.ReflectorPresets
import de.telsalix.jaytrxpoc.data.ScanReturnView
import de.telsalix.jaytrxpoc.data.ScreenSaver
import de.telsalix.jaytrxpoc.data.TgChangeMode
import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.data.TgPrio
import de.telsalix.jaytrxpoc.data.Tgdb
import de.telsalix.jaytrxpoc.data.Traffic
import de.telsalix.jaytrxpoc.dmr.DmrSms
import de.telsalix.jaytrxpoc.hw.CubeLink
import de.telsalix.jaytrxpoc.hw.PocLeds
import de.telsalix.jaytrxpoc.sstv.SstvSession
import de.telsalix.jaytrxpoc.ui.Format
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.Theme.MATCH
import de.telsalix.jaytrxpoc.ui.Theme.WRAP
import de.telsalix.jaytrxpoc.ui.Theme.col
import de.telsalix.jaytrxpoc.ui.Theme.isTouch
import de.telsalix.jaytrxpoc.ui.Theme.lp
import de.telsalix.jaytrxpoc.ui.Theme.px
import de.telsalix.jaytrxpoc.ui.Theme.rounded
import de.telsalix.jaytrxpoc.ui.Theme.row
import de.telsalix.jaytrxpoc.ui.Theme.tv
import de.telsalix.jaytrxpoc.ui.widgets.ToggleSwitch
import java.io.File
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.collections.getOrNull


/**
 * Slide-over Setup-Menü: Seiten-Stack ([pages]) mit gemerkter Zeilenauswahl je Ebene
 * ([selStack]). Auf Touch-Geräten führt ein Tipp auf den Titel eine Ebene zurück, das
 * Haus schließt das Menü.
 */
class SetupMenu(ctx: Context, internal val host: MenuHost) : LinearLayout(ctx) {
    /**
     * The stash lives in the companion object rather than on the view. That way the state written
     * by one SetupMenu instance can be read by the instance created after the activity is rebuilt.
     */
    companion object {
        /**
         * Gemerkter Menü-Stand für den Wiederaufbau nach Neuanlage der Activity:
         * je Ebene Auswahl-Index + Zeilenbeschriftung, alle Seitentitel und der Cursor
         * der obersten Ebene. Wird von [stashForRecreate] gefüllt.
         */
        private class Resume(val steps: List<Pair<Int, String>>, val titles: List<String>, val sel: Int)
        @Volatile private var resume: Resume? = null
    }
    /** APRS-Änderungen stehen aus; beim Schließen über host.applyAprs() übernommen. */
    internal var aprsPending = false
    /** Zwischengespeicherte Liste der Backup-Dateien; loadBackupsAsync() füllt sie, null = noch nicht geladen. */
    @Volatile private var cachedBackups: List<File>? = null
    /**
     * Shows "‹  " plus the top page title, which render sets. On touch devices a tap on it calls
     * back().
     */
    private val titleTv = Theme.tv(ctx, "", 14, 0xFFF0B429.toInt(), true)
    /**
     * Holds exactly one child per entry of currentItems, in the same order. highlight,
     * restoreScroll and the row click handlers all address rows by that shared index, so the
     * children must only ever be created by render.
     */
    private val rowsBox = Theme.col(ctx)
    /**
     * render reads its scrollY to keep the position when the same page is rebuilt. restoreScroll
     * then clamps that offset and reapplies it after layout.
     */
    private val scroll = ScrollView(ctx)
    private val webTv = Theme.tv(ctx, "radio-app.example/trx", 10, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER_HORIZONTAL)
    private val verTv = Theme.tv(ctx, "", 9, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER_HORIZONTAL)
    /**
     * Added on every device, although the title tap it describes is wired only when
     * Theme.isTouch() is true.
     */
    private val hint = Theme.tv(ctx, "‹ Titel antippen = zurück", 9, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER_HORIZONTAL)

    // Navigationsstack: [selStack] merkt je Ebene, welche Zeile markiert ist.
    internal val pages = ArrayDeque<Page>()
    /**
     * Always the same size as pages. push adds 0, and every pop of pages in this class is paired
     * with a removeLast here. Reads of selStack.last() and writes to selStack[size - 1] therefore
     * assume at least one page is open.
     */
    internal val selStack = ArrayDeque<Int>() // selected row index per page level
    /** The current level's items, parallel to the rows drawn in [rowsBox]. */
    private var currentItems: List<MenuItem> = emptyList()
    /**
     * Set by push and back. The layout listener in restoreScroll consumes it by scrolling to the
     * top and clearing it. resumeAfterRecreate clears it itself so that its reveal can win.
     */
    private var forceScrollTop = false
    /**
     * Only resumeAfterRecreate sets this. The next layout callback scrolls the selected row to
     * about one third of the viewport height and then clears the flag.
     */
    private var revealSel = false            // one-time reveal of the selected row
    /** Suchfilter der Einzelruf-Seite (Teilstring des Rufzeichens). Leer = alle. */
    internal var pcFilter = ""
    /** Manuell eingetragener Reflektor-Host je Netzwerk-Index – bleibt über Zyklus-Wechsel erhalten. */
    private val customHost = HashMap<Int, Pair<String, Int>>()   // idx → (host, port)

    /**
     * Builds the fixed frame once: the title row with the home icon, a divider, the scroll area
     * that render fills, the footer and the hint. Page content is added later by render.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF060809.toInt())
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        // Starts hidden, so isOpen stays false until one of the open methods sets VISIBLE.
        visibility = GONE

        val titleRow = Theme.row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        titleTv.setPadding(0, Theme.px(2), 0, Theme.px(4))
        // Titel antippen = eine Ebene zurück.
        if (Theme.isTouch()) {
            // Click handlers on the title, the home icon and the footer exist only on touch
            // devices. Keyed devices go back through calls to back().
            titleTv.isClickable = true
            titleTv.setOnClickListener { back() }
        }
        titleRow.addView(titleTv, Theme.lp(0, Theme.WRAP, 1f))
        titleRow.addView(Theme.tv(ctx, "🏠", 16, 0xFFCFE8F5.toInt(), gravity = Gravity.CENTER).apply {
            setPadding(Theme.px(10), Theme.px(2), Theme.px(4), Theme.px(4))
            if (Theme.isTouch()) {
                isClickable = true
                // closeMenu runs first, so pending APRS changes are applied and state is saved
                // before host.close() is called.
                setOnClickListener { closeMenu(); host.close() }
            }
        }, Theme.lp(Theme.WRAP, Theme.WRAP))
        addView(titleRow, Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) },
            Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(6) })
        // Scrollbarer Mittelteil mit den Menüzeilen.
        scroll.isVerticalScrollBarEnabled = true
        scroll.isFocusable = false   // zieht nie das D-Pad-Fokusrechteck auf sich
        // With descendant focus blocked, no row view takes focus. The selection exists only in
        // selStack and is painted by highlight.
        scroll.descendantFocusability = ScrollView.FOCUS_BLOCK_DESCENDANTS
        scroll.addView(rowsBox, android.widget.FrameLayout.LayoutParams(Theme.MATCH, Theme.WRAP))
        // A height of 0 with weight 1 lets the scroll area take whatever height the title row and
        // the footer leave free.
        addView(scroll, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(6) })

        // Footer mit Weblink und Version; auf Touch-Geräten tippbar.
        verTv.text = "JaYTrX " + appVersion() + " (" + buildCode() + ")"
        val footer = Theme.col(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 6)
            setPadding(Theme.px(9), Theme.px(3), Theme.px(9), Theme.px(3))
            addView(webTv, Theme.lp(Theme.WRAP, Theme.WRAP))
            addView(verTv, Theme.lp(Theme.WRAP, Theme.WRAP).apply { topMargin = Theme.px(1) })
            if (Theme.isTouch()) {
                isClickable = true
                setOnClickListener {
                    // The link is opened with FLAG_ACTIVITY_NEW_TASK because the view's context
                    // need not be an activity. Any exception, such as no app handling ACTION_VIEW,
                    // is swallowed, and the tap then has no effect.
                    try { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://radio-app.example/trx")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    catch (_: Exception) {}
                }
            }
        }
        addView(footer, Theme.lp(Theme.WRAP, Theme.WRAP).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = Theme.px(6) })
        addView(hint, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
    }

    /**
     * Visibility is the only open/closed state: the open methods set VISIBLE and closeMenu sets
     * GONE.
     */
    val isOpen get() = visibility == VISIBLE

    /** Offenes Menü neu zeichnen. */
    fun refresh() { if (isOpen) render() }

    /**
     * Always restarts at the root page, discarding earlier levels and their cursors. push renders
     * the root while the view is still hidden, and only then is the view shown.
     */
    fun open() {
        pages.clear(); selStack.clear()
        push(rootPage())
        visibility = VISIBLE
    }

    /** Öffnet direkt im Bereich Netzwerk. */
    fun openNetwork() {
        pages.clear(); selStack.clear()
        push(rootPage())
        // The root page is pushed under the network page, so back() from here returns to the root
        // instead of closing the menu.
        push(networkPage())
        visibility = VISIBLE
    }

    /** Direkt auf der Einzelruf-Seite öffnen. */
    fun openPrivateCall() {
        pages.clear(); selStack.clear()
        // The search filter is cleared so that a search from an earlier visit does not hide
        // stations.
        pcFilter = ""
        push(rootPage())
        push(privateCallPage())
        visibility = VISIBLE
    }

    /**
     * Einzelruf: läuft einer, nur Anzeige + Beenden. Sonst Suche, Nummernwahl und die
     * Stationsliste (ohne eigenes Rufzeichen, gefiltert mit [pcFilter]); Buddys stehen
     * oben mit ★, die übrigen Stationen sind auf 60 Zeilen begrenzt.
     */
    internal fun privateCallPage(): Page = Page("EINZELRUF") build@{
        val list = ArrayList<MenuItem>()
        val active = host.privateCallActive()
        // While host.privateCallActive() returns non-blank text, only the status row and the end
        // action are built. return@build then leaves the build lambda at once.
        if (!active.isNullOrBlank()) {
            list.add(MenuItem("▪ Einzelruf läuft", active, 0xFF3EE08A.toInt(), false))
            list.add(MenuItem("✕ Einzelruf beenden", "", 0xFFFF8A8A.toInt(),
                onSelect = { host.endPrivateCall() }))
            return@build list
        }
        // The value column shows "— alle —" for an empty filter and the filter text otherwise.
        val shown = if (pcFilter.isBlank()) "— alle —" else pcFilter
        // The entered search text is trimmed and upper-cased with Locale.ROOT before being stored
        // in pcFilter. edit then redraws the page, which applies the new filter.
        list.add(MenuItem("🔍 Suche", shown, 0xFF8FD0F8.toInt(),
            onSelect = { edit("Suche", pcFilter) { pcFilter = it.trim().uppercase(Locale.ROOT) } }))
        // Opens numeric input. The trimmed text goes straight to host.dialPrivateCallId without
        // any check in this class.
        list.add(MenuItem("🔢 Nummer wählen", "Funknetz-/DMR-ID", 0xFF8FD0F8.toInt(),
            onSelect = { edit("Funknetz-/DMR-ID", "", true) { host.dialPrivateCallId(it.trim()) } }))
        // Copied into a local, so the filter step and the empty-result texts below all use the
        // value current when the page was built.
        val filter = pcFilter
        // The own call and each node call are trimmed and upper-cased the same way. " ab1cd " and
        // "AB1CD" therefore both count as the own station and are left out.
        val own = host.state.stationCall.trim().uppercase(Locale.ROOT)
        // The result keeps the order returned by host.nodeCalls(), and the partition below
        // preserves that order within each group.
        val found = host.nodeCalls()
            .filter { it.trim().uppercase(Locale.ROOT) != own }
            .filter { filter.isBlank() || it.contains(filter) }

        // A local helper so buddy rows and other rows share one shape. Buddies get a ★ prefix and
        // their own colour, and the value column shows the NodeLocations location or stays empty.
        fun add(call: String, buddy: Boolean) {
            val loc = NodeLocations.get(call)
            list.add(MenuItem(if (buddy) "★ $call" else call, loc?.location ?: "",
                if (buddy) 0xFF3EE08A.toInt() else 0xFFFFC21E.toInt(),
                onSelect = { host.startPrivateCall(call) }))
        }

        // There are two different empty messages. Without a filter, no stations are online; with a
        // filter, nothing matched.
        if (found.isEmpty()) {
            list.add(MenuItem(if (filter.isBlank()) "keine Stationen online" else "nichts gefunden",
                if (filter.isBlank()) "Live-Server nötig" else "Suche ändern", 0xFF8FA9B6.toInt(), false))
        } else {
            // partition splits the list on host.isBuddyForPrivateCall. All buddies are listed, and
            // only the other stations are capped.
            val (buddies, others) = found.partition { host.isBuddyForPrivateCall(it) }
            for (call in buddies) add(call, true)
            // The separator row appears only when both groups have at least one entry.
            if (buddies.isNotEmpty() && others.isNotEmpty()) {
                list.add(MenuItem("— weitere Stationen —", "", 0xFF8FA9B6.toInt(), false))
            }
            // At most 60 non-buddy rows are built. With 75 other stations, the first 60 appear and
            // the row below reads "… 15 weitere".
            for (call in others.take(60)) add(call, false)
            if (others.size > 60) {
                list.add(MenuItem("… ${others.size - 60} weitere", "Suche eingrenzen", 0xFF8FA9B6.toInt(), false))
            }
        }
        list
    }

    /**
     * Pairs of APRS symbol code and display label, 17 entries. cycleAprsSymbol steps through this
     * order and the symbol sub-page lists it; both always set symbol table '/'.
     */
    private val aprsSymbols = listOf('[' to "Person", '>' to "Auto", '<' to "Motorrad", 'b' to "Fahrrad",
        '-' to "Haus", 'R' to "Wohnmobil", 'k' to "LKW", 'U' to "Bus", 'v' to "Van", 'j' to "Jeep",
        'Y' to "Segelboot", 's' to "Boot", '^' to "Flugzeug", 'O' to "Ballon", 'a' to "Ambulanz",
        'f' to "Feuerwehr", 'y' to "Antenne")

    /** Rufzeichen, dessen Call-DB-Lookup gerade läuft (leer = keiner). */
    internal var callDbBusy = ""


    /**
     * Runs host.applyAprs once for all deferred changes and clears the flag. closeMenu, back and
     * moveSel call it, so SSID steps take effect when the cursor leaves the row, when a page is
     * left or when the menu closes.
     */
    private fun flushAprs() {
        if (!aprsPending) return
        aprsPending = false
        host.applyAprs()
    }

    /**
     * Hides the view and saves state, but leaves host.close() to the caller. back, the home icon
     * and menuClose call both, while some rows, such as the key test and key lock, call only this.
     */
    fun closeMenu() {
        flushAprs()
        visibility = GONE
        host.state.save()
    }

    /** versionCode für die Versionsanzeige; 0, wenn er nicht lesbar ist. */
    private fun buildCode(): Long {
        // Reads longVersionCode on API 28 and later, and the int versionCode widened to Long
        // before that. Any failure leaves 0.
        var c = 0L
        try {
            val i = context.packageManager.getPackageInfo(context.packageName, 0)
            c = if (Build.VERSION.SDK_INT >= 28) i.longVersionCode else i.versionCode.toLong()
        } catch (_: Exception) {}
        return c
    }

    /**
     * Merkt vor der Neuanlage der Activity den offenen Menü-Stand in [resume]: je Ebene
     * unterhalb der obersten den gewählten Index samt Zeilenbeschriftung, alle Titel und
     * den aktuellen Cursor. Fehlt eine Zeile oder ihre Beschriftung, bleibt [resume] leer.
     */
    fun stashForRecreate() {
        // Cleared first, so a closed menu or a failed capture never leaves an older stash behind.
        resume = null
        if (isOpen && pages.isNotEmpty()) {
            try {
                val steps = ArrayList<Pair<Int, String>>()
                // Stores one step per level below the top. With three open pages, levels 0 and 1
                // are stored, and the top level's cursor goes into sel instead.
                for (i in 0 until pages.size - 1) {
                    val sel = selStack[i]
                    // Each lower page is built again to read the label at its stored index. A
                    // missing row returns from the whole method, so resume stays null.
                    val label = pages[i].build().getOrNull(sel)?.label ?: return
                    steps.add(sel to label)
                }
                // Stores the titles of all open pages, root included, so titles[k] is the title
                // expected after replaying k steps.
                resume = Resume(steps, pages.map { it.title }, selStack.last())
            } catch (_: Exception) {
                resume = null
            }
        }
    }

    // ---- Fehlerbericht-Maske ------------------------------------------
    /** Mindestlänge der Beschreibung im Fehlerbericht. */
    internal val REPORT_MIN = 50
    /**
     * reportCat indexes this list. reportPage cycles through it, and shareLog sends the chosen
     * name in brackets before the text.
     */
    internal val reportCats = listOf("Verbindung / Abbrüche", "Ton / Aussetzer", "Prio / Scan / Hold",
        "Bedienung / Tasten", "Einzelruf", "Chat / APRS", "Sonstiges")
    /**
     * Kategorie-Index, negativ = nicht gewählt. Starts at -1, which is outside the index range of reportCats.
     */
    internal var reportCat = -1
    /**
     * Kept on the view, so text typed for a report survives leaving and reopening the report page
     * while this SetupMenu exists.
     */
    internal var reportText = ""

    /**
     * The fixed order used by stepBitrate, which wraps at both ends.
     */
    private val BITRATES = intArrayOf(16_000, 24_000, 32_000, 48_000)
    // ---- Sprecher-Liste Benachrichtigungen -----------------------------
    private val talkerModes = listOf("aus", "nur Buddys", "nur Prio-TGs", "jeder Sprecher")

    // ── Wiederaufbau, Auswahl, Zeichnen der Zeilen, Scroll ──

    fun resumeAfterRecreate() {
        // Takes and clears the stash in one go, so a failed replay is not retried on a later call.
        val r = resume ?: return
        resume = null
        // open() rebuilds and renders the root, so currentItems holds the root rows when the loop
        // starts.
        open()
        // Replay the saved path: each step must open exactly one page with the saved title.
        var ok = true
        var depth = 0
        // depth counts the replayed steps. Because titles[0] is the root, the page opened by step
        // k must carry titles[k].
        for ((idx, label) in r.steps) {
            depth++
            val item = currentItems.getOrNull(idx)
            // The label check catches rows that moved between stash and resume, for example a
            // conditional row that appeared or vanished. Any mismatch stops the replay.
            if (item == null || item.label != label) { ok = false; break }
            val before = pages.size
            // The cursor is set on the current level before the action runs, so this level still
            // shows the followed row when the user returns to it.
            selStack[selStack.size - 1] = idx
            // Runs the row's normal action. For a submenu row this pushes and renders the next
            // page, which refreshes currentItems for the next step.
            item.onSelect()
            // A step succeeds only when exactly one new page was pushed and its title matches the
            // stored one.
            if (pages.size == before + 1 && pages.last().title == r.titles.getOrNull(depth)) continue
            // If the action pushed a page other than the expected one, that page is removed again
            // before the replay stops.
            if (pages.size > before) { pages.removeLast(); selStack.removeLast() }
            ok = false
            break
        }
        // A replayed action may close the menu, for example one that calls closeMenu. In that case
        // there is nothing left to draw.
        if (visibility != VISIBLE) return
        // The saved top cursor is restored only when the whole path was replayed. Otherwise render
        // keeps whatever selection the partial replay left.
        if (ok) selStack[selStack.size - 1] = r.sel
        // The pushes during the replay set forceScrollTop. Clearing it lets revealSel scroll to
        // the restored row instead of to the top.
        forceScrollTop = false
        revealSel = true
        render()
    }

    /**
     * dir is an Android key code. Only the four D-pad directions act; any other code is ignored.
     */
    fun nav(dir: Int) {
        when (dir) {
            KeyEvent.KEYCODE_DPAD_UP -> moveSel(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> moveSel(+1)
            // Left and right go to the item under the cursor and then re-render, since they
            // usually change the value shown. An out-of-range cursor does nothing.
            KeyEvent.KEYCODE_DPAD_LEFT -> currentItems.getOrNull(selStack.last())?.let { it.onLeft(); render() }
            KeyEvent.KEYCODE_DPAD_RIGHT -> currentItems.getOrNull(selStack.last())?.let { it.onRight(); render() }
        }
    }

    /**
     * Runs the selected item's onSelect and re-renders. If onSelect pushed a page, render draws
     * that new top page.
     */
    fun ok() { currentItems.getOrNull(selStack.last())?.let { it.onSelect(); render() } }

    /**
     * Flushes pending APRS changes first, then pops one level. At the root it closes both the menu
     * and the host.
     */
    fun back() {
        flushAprs()
        // The parent page keeps its stored cursor, but forceScrollTop makes the next layout pass
        // start that page at the top.
        if (pages.size > 1) { pages.removeLast(); selStack.removeLast(); forceScrollTop = true; render() }
        else { closeMenu(); host.close() }
    }

    private fun moveSel(d: Int) {
        // Pages without rows ignore up/down keys.
        if (currentItems.isEmpty()) return
        flushAprs()
        // The cursor wraps both ways: with 5 rows at index 0, d = -1 gives (0 - 1 + 5) % 5 = 4.
        // Rows that cannot be selected are skipped. tries stops the loop after size + 1 steps, so
        // a page with no selectable row cannot loop forever.
        var i = selStack.last(); var tries = 0
        do { i = (i + d + currentItems.size) % currentItems.size; tries++ }
        while (!currentItems[i].selectable && tries <= currentItems.size)
        // Only the cursor and highlight change here; the page is not rebuilt.
        selStack[selStack.size - 1] = i
        highlight()
    }

    /**
     * Each new level starts at row 0. render moves the cursor to the first selectable row if row 0
     * cannot be selected.
     */
    internal fun push(p: Page) { pages.addLast(p); selStack.addLast(0); forceScrollTop = true; render() }

    internal fun render() {
        val p = pages.last()
        titleTv.text = "‹  " + p.title
        val resetScroll = forceScrollTop // new page -> top; rebuild of same page -> keep
        // A fresh page starts at offset 0. A rebuild of the same page keeps the current offset,
        // which is reapplied after layout.
        val savedScroll = if (resetScroll) 0 else scroll.scrollY
        // build runs on every render, so values always reflect host.state at this moment, and rows
        // can appear or vanish between renders.
        currentItems = p.build()
        // All row views are discarded and recreated, so no row view keeps any state across
        // renders.
        rowsBox.removeAllViews()
        // Clamps the cursor to the new row count: a stored cursor of 7 on a page that now has 5
        // rows becomes 4, and an empty page gives 0.
        var sel = selStack.last().coerceIn(0, (currentItems.size - 1).coerceAtLeast(0))
        // If the clamped row cannot be selected, the first selectable row is taken instead. If
        // there is none, the cursor stays where it is.
        if (currentItems.getOrNull(sel)?.selectable == false) {
            currentItems.indexOfFirst { it.selectable }.let { if (it >= 0) sel = it }
        }
        // The corrected cursor is written back, so nav and ok act on the row that is drawn as
        // selected.
        selStack[selStack.size - 1] = sel
        // Touch devices get card views and keyed devices get flat rows. Both builders receive the
        // index, so a tap can set the cursor.
        currentItems.forEachIndexed { i, item ->
            val v = if (Theme.isTouch()) rowViewTouch(item, i) else rowView(item, i)
            rowsBox.addView(v, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(if (Theme.isTouch()) 5 else 2) })
        }
        // highlight runs before restoreScroll. On keyed devices it also posts its own scroll to
        // keep the selected row visible.
        highlight()
        restoreScroll(savedScroll)
    }

    /** Waits for the layout pass, then decides the scroll (view.height is 0 before it).
     *  The listener removes itself after the first call. */
    private fun restoreScroll(savedScroll: Int) {
        // Captured now, because the cursor may change before the layout callback runs.
        val sel = selStack.last()
        scroll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so each render adjusts the scroll
                // at most once.
                if (scroll.viewTreeObserver.isAlive) {
                    scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                // If the scroll view has no height yet, this render's scroll request is dropped.
                // forceScrollTop and revealSel stay set for a later render.
                if (scroll.height == 0) return // not measured yet
                // Priority order: scroll to the top first, then the one-time reveal, then the
                // normal touch or keyed rule.
                if (forceScrollTop) { forceScrollTop = false; scroll.scrollTo(0, 0); return }
                if (revealSel) {
                    revealSel = false
                    val child = rowsBox.getChildAt(sel) ?: return
                    // Places the row about one third down the viewport. A row top of 900 in a
                    // 600-high viewport gives 900 - 200 = 700, clamped to the range 0 to content
                    // height minus viewport height.
                    scroll.scrollTo(0, (child.top - scroll.height / 3)
                        .coerceIn(0, (rowsBox.height - scroll.height).coerceAtLeast(0)))
                    return
                }
                // Touch has no cursor to follow, so the saved offset is restored. It is clamped to
                // the new content height in case the page got shorter.
                if (Theme.isTouch()) {
                    val max = (rowsBox.height - scroll.height).coerceAtLeast(0)
                    scroll.scrollTo(0, savedScroll.coerceIn(0, max))
                } else {
                    // Keyed devices scroll only when the selected row is partly hidden, leaving a
                    // 6 px margin above or below it.
                    val child = rowsBox.getChildAt(sel) ?: return
                    val top = scroll.scrollY
                    val bottom = top + scroll.height
                    when {
                        child.top < top -> scroll.scrollTo(0, (child.top - Theme.px(6)).coerceAtLeast(0))
                        child.bottom > bottom -> scroll.scrollTo(0, child.bottom - scroll.height + Theme.px(6))
                    }
                }
            }
        })
    }

    /**
     * Row layout for keyed devices. The kind is picked in the order block, stacked, stepper, then
     * the plain label/value row, so an item with several flags takes the first match.
     */
    private fun rowView(item: MenuItem, index: Int): View {
        if (item.block) return blockRow(item)
        if (item.stacked) return stackedRow(item, index)
        if (item.stepper) return stepperRowP50(item, index)

        // Framed rows get a little more side padding and less vertical padding than plain rows.
        val hp = Theme.px(if (item.framed) 10 else 9)
        val vp = Theme.px(if (item.framed) 5 else 7)
        val row = Theme.row(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(hp, vp, hp, vp) }
        val lab = Theme.tv(context, item.label, if (item.framed) 12 else 13, 0xFFE2ECF0.toInt(), false)
        // Toggle rows show a switch instead of the value.
        if (item.switchState != null) {
            // The label may wrap to two lines and is then cut with an ellipsis, so the switch
            // keeps its place at the end of the row.
            lab.maxLines = 2
            lab.ellipsize = TextUtils.TruncateAt.END // long labels wrap, never overlap the switch
            row.addView(lab, Theme.lp(0, Theme.WRAP, 1f))
            // The switch only displays item.switchState. The value is changed through the item's
            // onSelect, onLeft or onRight.
            row.addView(ToggleSwitch(context).apply { on = item.switchState }, Theme.lp(Theme.WRAP, Theme.WRAP))
        } else {
            row.addView(lab, Theme.lp(Theme.WRAP, Theme.WRAP))
            // The value takes the remaining width and is right-aligned. Framed rows keep it to a
            // single line.
            val valTv = Theme.tv(context, item.value, if (item.framed) 11 else 12, item.valueColor, true, Gravity.END)
            if (item.framed) valTv.maxLines = 1
            row.addView(valTv, Theme.lp(0, Theme.WRAP, 1f))
        }
        if (Theme.isTouch() && item.selectable && !item.stepper) {
            row.isClickable = true
            row.setOnClickListener {
                // A tap sets this row as the cursor, paints it, runs onSelect and redraws the
                // page.
                selStack[selStack.size - 1] = index; highlight(); item.onSelect(); render()
            }
        }
        return row
    }

    /** P50 stepper: label on top, [‹ value ›] below. */
    private fun stepperRowP50(item: MenuItem, index: Int): View {
        // Label on top; below it, the value between two arrow buttons. Each arrow sets the cursor
        // to this row, calls onLeft or onRight, then redraws.
        val col = Theme.col(context).apply { setPadding(Theme.px(10), Theme.px(6), Theme.px(10), Theme.px(6)) }
        col.addView(Theme.tv(context, item.label, 13, 0xFFE2ECF0.toInt(), false), Theme.lp(Theme.MATCH, Theme.WRAP))
        val r = Theme.row(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, Theme.px(3), 0, 0) }
        r.addView(arrowBtn("‹") { selStack[selStack.size - 1] = index; item.onLeft(); render() }, Theme.lp(Theme.WRAP, Theme.WRAP))
        val v = Theme.tv(context, item.value, 14, item.valueColor, true, Gravity.CENTER)
        // The minimum width keeps the arrows in place while the value text changes length.
        v.minWidth = Theme.px(58)
        r.addView(v, Theme.lp(Theme.WRAP, Theme.WRAP))
        r.addView(arrowBtn("›") { selStack[selStack.size - 1] = index; item.onRight(); render() }, Theme.lp(Theme.WRAP, Theme.WRAP))
        col.addView(r, Theme.lp(Theme.WRAP, Theme.WRAP))
        return col
    }

    private fun blockRow(item: MenuItem): View {
        val hp = Theme.px(10)
        // A multi-line text sized by item.blockSize and limited to item.blockLines lines. It has
        // no click handler and only displays text.
        return Theme.tv(context, item.label, item.blockSize, 0xFFE2ECF0.toInt()).apply {
            setPadding(hp, Theme.px(8), hp, Theme.px(8))
            setLineSpacing(0f, 1.15f); maxLines = item.blockLines
        }
    }

    /** Label on top, value below (selectable rows tap-able in touch mode). */
    private fun stackedRow(item: MenuItem, index: Int): View {
        // Label on top and the value below in smaller type. The value line is omitted when the
        // value is empty.
        val col = Theme.col(context).apply { setPadding(Theme.px(10), Theme.px(6), Theme.px(10), Theme.px(7)) }
        col.addView(Theme.tv(context, item.label, 13, 0xFFE2ECF0.toInt(), false), Theme.lp(Theme.MATCH, Theme.WRAP))
        if (item.value.isNotEmpty()) {
            col.addView(Theme.tv(context, item.value, 10, item.valueColor).apply { setPadding(0, Theme.px(2), 0, 0) },
                Theme.lp(Theme.MATCH, Theme.WRAP))
        }
        if (Theme.isTouch() && item.selectable) {
            col.isClickable = true
            col.setOnClickListener {
                selStack[selStack.size - 1] = index; highlight(); item.onSelect(); render()
            }
        }
        return col
    }

    private fun arrowBtn(sym: String, onTap: () -> Unit): View =
        Theme.tv(context, sym, 17, 0xFF8FD0F8.toInt(), true, Gravity.CENTER).apply {
            setPadding(Theme.px(14), Theme.px(3), Theme.px(14), Theme.px(3))
            isClickable = true
            setOnClickListener { onTap() }
        }




    /** A large inline stepper button sized for a touch finger (menu rows). */
    private fun bigBtn(sym: String, onTap: () -> Unit): View =
            tv(context, sym, 16, 0xFF8FD0F8.toInt(), true, Gravity.CENTER).apply {
                setPadding(0, px(4), 0, px(4))
                // A minimum height gives the button a comfortable tap target even with a short
                // symbol.
                minHeight = px(30)
                background = rounded(0xFF060809.toInt(), 0xFF223040.toInt(), 7)
                isClickable = true
                setOnClickListener { onTap() }
            }

    /** A small muted caption line for a framed value field. */
    private fun ffLabel(text: String): TextView =
            tv(context, text, 11, 0xFF8FA9B6.toInt()).apply {
                // Cut to one line with an ellipsis so long captions never wrap.
                maxLines = 1
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }

    /** A single-line bright row label. */
    private fun mainLabel(text: String): TextView =
            tv(context, text, 13, 0xFFE2ECF0.toInt()).apply {
                maxLines = 1
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }

    /** A two-line-able row label, for rows carrying a small description line. */
    private fun toggleLabel(text: String): TextView =
            tv(context, text, 13, 0xFFE2ECF0.toInt()).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }

    /** The dim `›` arrow for rows that open a picker or submenu. */
    private fun chevron(): TextView =
            tv(context, "›", 15, 0xFF8FA9B6.toInt()).apply { setPadding(px(6), 0, 0, 0) }

    /** Builds the touch-layout view for a menu row. */
    private fun rowViewTouch(item: MenuItem, index: Int): View {
        /** Remember this row as the selection on a tap. */
        fun mark(i: Int) { if (selStack.isNotEmpty()) selStack[selStack.size - 1] = i }

        // Block items become plain multi-line text, without a card and without a click handler.
        if (item.block) {
            return tv(context, item.label, item.blockSize, 0xFFE2ECF0.toInt()).apply {
                setPadding(px(12), px(8), px(12), px(8))
                setLineSpacing(0f, 1.2f)
                maxLines = item.blockLines
            }
        }
        // Every other item is drawn as a rounded card. Its content depends on the first matching
        // branch below.
        return col(context).apply {
            background = rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 11)
            setPadding(px(12), px(9), px(12), px(9))
            when {
                // Switch rows show the label and an optional sub-line on the left and the switch
                // on the right. Tapping anywhere on the card runs the item's onSelect.
                item.switchState != null -> {
                    addView(row(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(col(context).apply {
                            addView(toggleLabel(item.label), lp(MATCH, WRAP))
                            if (item.value.isNotEmpty()) {
                                addView(
                                    tv(context, item.value, 10, 0xFF8FA9B6.toInt()).apply { setPadding(0, px(1), 0, 0) },
                                    lp(MATCH, WRAP),
                                )
                            }
                        }, lp(0, WRAP, 1f))
                        addView(ToggleSwitch(getContext()).apply { on = item.switchState },
                            lp(WRAP, WRAP).apply { marginStart = px(8) })
                    }, lp(MATCH, WRAP))
                    isClickable = true
                    // mark sets the cursor to the tapped row, so render and later key presses
                    // continue from it.
                    setOnClickListener { mark(index); item.onSelect(); render() }
                }
                // The card itself gets no click listener. Actions come only from the − and +
                // buttons below the label and value.
                item.stepper -> {
                    // The value keeps its own colour, bold and right-aligned.
                    addView(row(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(mainLabel(item.label), lp(0, WRAP, 1f))
                        addView(
                            tv(context, item.value, 14, item.valueColor, true, Gravity.END),
                            lp(WRAP, WRAP).apply { marginStart = px(8) },
                        )
                    }, lp(MATCH, WRAP))
                    addView(row(context).apply {
                        setPadding(0, px(7), 0, 0)
                        // − runs item.onLeft(), + runs item.onRight(), as the D-pad does.
                        addView(bigBtn("−") { mark(index); RowLeftTouch(item, this@SetupMenu)() }, lp(0, WRAP, 1f))
                        // A fixed 8 px spacer between the two equal-width buttons.
                        addView(View(getContext()), lp(px(8), WRAP))   // gap
                        // The + button marks this row, then invokes RowRightTouch built for this
                        // item and this menu.
                        addView(bigBtn("+") { mark(index); RowRightTouch(item, this@SetupMenu)() }, lp(0, WRAP, 1f))
                    }, lp(MATCH, WRAP))
                }
                // Stacked rows show the label above and an optional value below. Only selectable
                // ones react to taps.
                item.stacked -> {
                    addView(col(context).apply {
                        addView(mainLabel(item.label), lp(MATCH, WRAP))
                        if (item.value.isNotEmpty()) {
                            addView(
                                tv(context, item.value, 10, item.valueColor).apply { setPadding(0, px(1), 0, 0) },
                                lp(MATCH, WRAP),
                            )
                        }
                    }, lp(MATCH, WRAP))
                    if (item.selectable) {
                        isClickable = true
                        setOnClickListener { mark(index); item.onSelect(); render() }
                    }
                }
                // Rows with a value show the label as a small caption over the value. Selectable
                // ones add a chevron and a tap action.
                item.value.isNotEmpty() -> {
                    addView(ffLabel(item.label), lp(MATCH, WRAP))
                    addView(row(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, px(2), 0, 0)
                        addView(tv(context, item.value, 14, item.valueColor).apply {
                            // A field renders as crisp one-line text; a plain value
                            // or help line wraps across the panel width.
                            if (item.selectable) {
                                // Selectable values are cut to one line with an ellipsis.
                                maxLines = 1
                                isSingleLine = true
                                ellipsize = TextUtils.TruncateAt.END
                            } else {
                                // Read-only values wrap to at most six lines, with slightly wider
                                // line spacing.
                                maxLines = 6
                                setLineSpacing(0f, 1.1f)
                            }
                        }, lp(0, WRAP, 1f))
                        // The chevron appears only on rows that do something when tapped.
                        if (item.selectable) addView(chevron(), lp(WRAP, WRAP))
                    }, lp(MATCH, WRAP))
                    if (item.selectable) {
                        isClickable = true
                        setOnClickListener { mark(index); item.onSelect(); render() }
                    }
                }
                else -> {
                    // Rows with an empty value show only the label, plus a chevron when they can
                    // be selected.
                    addView(row(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(mainLabel(item.label), lp(0, WRAP, 1f))
                        if (item.selectable) addView(chevron(), lp(WRAP, WRAP))
                    }, lp(MATCH, WRAP))
                    if (item.selectable) {
                        isClickable = true
                        setOnClickListener { mark(index); item.onSelect(); render() }
                    }
                }
            }
        }
    }

    /** Reflect [selStack] onto the row backgrounds (the card highlight) and
     *  scroll the selected row fully into view. Only on keyed-focus devices;
     *  touch has no persistent selection. */
    private fun highlight() {
        // Touch devices have no persistent cursor, so no backgrounds are painted.
        if (isTouch()) return
        val sel = selStack.last()
        for (i in 0 until rowsBox.childCount) {
            val sub = rowsBox.getChildAt(i)
            // Framed items keep their frame when not selected. The selection frame replaces it on
            // the selected row.
            val framed = currentItems.getOrNull(i)?.framed == true
            sub.background = when {
                i == sel -> rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 6)
                framed -> rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 6)
                else -> null
            }
        }
        // A cursor beyond the drawn rows leaves the scroll position unchanged.
        val target = rowsBox.getChildAt(sel) ?: return
        // Posted, so the row's top and bottom are read after pending layout work.
        scroll.post {
            val top = target.top
            val bottom = target.bottom
            val sy = scroll.scrollY
            val vh = scroll.height
            when {
                // Scrolls only as far as needed: up to the row's top, or down until its bottom is
                // visible.
                top < sy -> scroll.smoothScrollTo(0, top)
                bottom > sy + vh -> scroll.smoothScrollTo(0, bottom - vh)
            }
        }
    }


    // ── Root ──────────────────────────────────────────────────────────────────────

    /** App version string from PackageManager — "?" if unavailable. */
    private fun appVersion(): String {
        // A null versionName and any lookup failure both show "?".
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (_: Exception) { "?" }
    }

    /**
     * Rebuilt on every render, so the counts and on/off values read from host.state are always
     * current.
     */
    internal fun rootPage(): Page = Page("SETUP") {
        // connected is read once per build and handed to connectAction, so a tap acts on the state
        // the row showed.
        val connected = host.anyConnected()
        listOf(
            MenuItem(
                "Netzwerk",
                host.state.active?.name ?: "—",
                valueColor = 0xFF3EE08A.toInt(),
                onSelect = { networkAction() }
            ),
            // Connection — on/off toggle.
            MenuItem(
                "Verbindung",
                (if (connected) "● trennen" else "○ verbinden") +
                if (host.state.dmrEnabled) " · ${host.connLabel()}" else "",
                valueColor = if (connected) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { connectAction(connected) }
            ),
            // Auto-connect toggle.
            toggle("Auto-Verbinden", host.state.autoConnect, set = { autoConnectAction(it) }),
            MenuItem(
                "TG-Verwaltung",
                "${host.state.tgs.size} TGs",
                valueColor = 0xFFFFC21E.toInt(),
                onSelect = { tgAction() }
            ),
            MenuItem(
                "Buddyliste",
                host.state.buddies.size.toString(),
                valueColor = 0xFF7FC4F5.toInt(),
                onSelect = { buddyAction() }
            ),
            MenuItem("Audio", "", onSelect = { audioAction() }),
            MenuItem(
                "Position",
                host.state.posSource.label,
                onSelect = { positionAction() }
            ),
            MenuItem(
                "APRS",
                if (host.state.aprsEnabled) "● an" else "○ aus",
                valueColor = if (host.state.aprsEnabled) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { aprsAction() }
            ),
            // DMR — local master toggle (on/off).
            MenuItem(
                "DMR",
                if (host.state.dmrEnabled) "● an" else "○ aus",
                valueColor = if (host.state.dmrEnabled) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { dmrAction() }
            ),
            // Chat — master toggle.
            toggle("Chat", host.state.chatEnabled, set = { chatAction(it) }),
            toggle(
                "SSTV", SstvSession.enabled,
                set = { on -> SstvSession.enabled = on },
            ),
            toggle(
                "SSTV vom Server", SstvSession.serverOn,
                set = { on -> SstvSession.serverOn = on },
            ),
            with(SstvSession) {
                // Cycles through AUTO_DELETE_CHOICES in the given direction, wrapping around.
                fun step(dir: Int) {
                    // A value missing from AUTO_DELETE_CHOICES gives indexOf -1, which is treated
                    // as 0. With 4 choices, stepping -1 from index 0 gives (0 - 1 + 4) % 4 = 3,
                    // the last choice.
                    val choices = AUTO_DELETE_CHOICES
                    autoDeleteDays = choices[(choices.indexOf(autoDeleteDays).coerceAtLeast(0) + dir + choices.size) % choices.size]
                    // A redraw is needed because this MenuItem's text was computed before the
                    // change.
                    render()
                }
                MenuItem(
                    "SSTV: Empfangene löschen",
                    autoDeleteLabel(autoDeleteDays),
                    valueColor = if (autoDeleteDays > 0) 0xFFFFC21E.toInt() else 0xFF8FA9B6.toInt(),
                    onSelect = { step(1) },
                    onLeft = { step(-1) },
                    onRight = { step(1) },
                )
            },
            MenuItem("Bedienung", "", onSelect = { operationAction() }),
            MenuItem(
                "Sicherung",
                "",
                valueColor = 0xFF8FD0F8.toInt(),
                onSelect = { backupAction() }),
            // Install action when an update is known, otherwise a manual check.
            run {
                // A non-blank result is shown as the value of the install entry.
                val available = host.updateInfo()
                // Any non-blank text from host.updateInfo() turns the row into the install entry.
                // Blank text offers the manual check instead.
                if (available.isNotBlank()) {
                    MenuItem(
                        "▸ Update installieren", available,
                        valueColor = 0xFF3EE08A.toInt(),
                        onSelect = { installUpdateAction() },
                    )
                } else {
                    MenuItem(
                        "Auf Updates prüfen", "",
                        valueColor = 0xFF8FD0F8.toInt(),
                        onSelect = { checkUpdateAction() },
                    )
                }
            },
            // Battery optimization — warning colour when the app isn't unrestricted.
            run {
                // Read on every build, so the row changes once the page is redrawn after the
                // setting was changed elsewhere.
                val ok = host.batteryUnrestricted()
                MenuItem(
                    "Akku & Hintergrund",
                    if (ok) "ok" else "⚠ optimiert",
                    valueColor = if (ok) 0xFF3EE08A.toInt() else 0xFFFFC21E.toInt(),
                    onSelect = { batteryAction() },
                )
            },
            MenuItem(
                "Mitteilungen",
                notifySummary(),
                valueColor = 0xFF8FD0F8.toInt(),
                onSelect = { notifyAction() },
            ),
            MenuItem(
                "Datenverbrauch",
                trafficShort(),
                valueColor = 0xFF8FD0F8.toInt(),
                onSelect = { trafficAction() },
            ),
            MenuItem(
                "Debug-Log",
                "läuft im Hintergrund",
                valueColor = 0xFF8FD0F8.toInt(),
                onSelect = { debugLogAction() },
            ),
            MenuItem(
                "App beenden",
                "",
                valueColor = 0xFFFF8A8A.toInt(),
                onSelect = { quitAction() },
            ),
            // Version — last entry, read each time the page is built.
            MenuItem(
                "Version",
                appVersion(),
                valueColor = 0xFF8FA9B6.toInt(),
                selectable = false,
            ),
        )
    }


    /**
     * Lists backups on a daemon thread so file access stays off the UI thread. Any exception
     * yields an empty list rather than leaving the list unset.
     */
    internal fun loadBackupsAsync() {
        Thread {
            val list = try {
                host.state.listBackups()
            } catch (_: Exception) {
                emptyList()
            }
            // post runs on this view's UI thread. refresh redraws only if the menu is open;
            // otherwise the list just waits in cachedBackups.
            post {
                cachedBackups = list
                refresh()
            }
        }.apply { isDaemon = true }.start()
    }

    // ── Backup & Restore ──────────────────────────────────────────────────────────

    internal fun backupPage(): Page = Page("SICHERUNG") {
        val state  = host.state
        val items  = mutableListOf<MenuItem>()
        // The storage access entry only shows while access hasn't been granted.
        if (!state.canAccessStorage()) {
            items.add(MenuItem(
                "⚠ Speicherzugriff erlauben",
                "einmalig, für Backups",
                valueColor = 0xFFFFC21E.toInt(),
                onSelect = { storageAction() },
            ))
        }
        items.add(MenuItem("▸ Backup erstellen", "in den Download-Ordner",
            valueColor = 0xFF3EE08A.toInt(),
            onSelect = { backupNowAction(state) }))

        // Read once, so the hint and the file rows come from the same list even if a background
        // load finishes in between.
        val loaded = cachedBackups
        // The storage check comes before the loading state. One file reads "1 Backup im
        // Download-Ordner"; three read "3 Backups im Download-Ordner".
        val hint   = when {
            !state.canAccessStorage() -> "erst oben Speicherzugriff erlauben"
            loaded == null            -> "lade Backups …"
            loaded.isEmpty()          -> "keine Backups im Download-Ordner"
            else                      -> "${loaded.size} Backup${if (loaded.size == 1) "" else "s"} im Download-Ordner"
        }
        items.add(MenuItem("Wiederherstellen", hint,
            valueColor = 0xFF8FA9B6.toInt(), selectable = false))

        // Until a load has finished, only the hint row appears; this page does not start a load by
        // itself.
        if (loaded != null) {
            loaded.forEach { file ->
                items.add(MenuItem(
                    state.backupLabel(file), "›",
                    valueColor = 0xFF8FD0F8.toInt(),
                    onSelect = { fileAction(file) }))
            }
        }
        items
    }

    /**
     * Detail page for one file: a read-only header with label and file name, then restore and
     * delete.
     */
    internal fun backupDetailPage(f: java.io.File): Page = Page("BACKUP") {
        val state = host.state
        listOf(
            MenuItem(state.backupLabel(f), f.name,
                valueColor = 0xFFCFE8F5.toInt(), selectable = false),
            MenuItem("▸ Wiederherstellen", "aktuelle Einstellungen ersetzen",
                valueColor = 0xFF3EE08A.toInt(),
                onSelect = { restoreAction(state, f) }),
            MenuItem("✕ Löschen", "Backup-Datei entfernen",
                valueColor = 0xFF8FA9B6.toInt(),
                onSelect = { deleteBackupAction(state, f) }),
        )
    }

    // ── Networks ──────────────────────────────────────────────────────────────────

    internal fun networkPage(): Page = Page("NETZWERK") {
        val items = mutableListOf<MenuItem>()
        val state = host.state

        // The FM and DMR link toggles only show while DMR is enabled.
        if (state.dmrEnabled) {
            // These two rows exist only while DMR is enabled, so the row positions of the profiles
            // below shift when DMR is switched.
            items.add(MenuItem("Funknetz verbinden",
                if (state.connectFm) "● an" else "aus",
                valueColor = if (state.connectFm) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { connectFmAction(state) }))
            items.add(MenuItem("DMR verbinden",
                if (state.connectDmr) "● an" else "aus",
                valueColor = if (state.connectDmr) 0xFF8FD0F8.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { connectDmrAction(state) }))
        }

        // One row per profile. The active one reads "● verbunden" while host.isConnected() is
        // true, otherwise "● aktiv".
        host.state.profiles.forEachIndexed { idx, prof ->
            val active = idx == host.state.activeProfile
            items.add(MenuItem(prof.name,
                if (active && host.isConnected()) "● verbunden" else if (active) "● aktiv" else "auswählen",
                valueColor = if (active) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { profileAction(idx) }))
        }
        // Always the last row of the page, below all profiles.
        items.add(MenuItem("+ Netz hinzufügen", "",
            valueColor = 0xFF8FD0F8.toInt(),
            onSelect = { addNetworkAction() }))
        items
    }




    /** Ein Netzwerk-Profil; Host/Port nur bei manuellem Server (kein Preset). */
    internal fun profilePage(idx: Int) = Page("PROFIL") {
        val state = host.state
        // An index that no longer exists, for example after the profile was deleted, yields an
        // empty page instead of an exception.
        val p = state.profiles.getOrNull(idx) ?: return@Page emptyList<MenuItem>()
        // listOfNotNull drops the Host and Port rows, which are built as null whenever host and
        // port match a preset. They therefore appear only for a custom server.
        listOfNotNull(
            MenuItem("▸ Verbinden", "", -12656502, true, null, false, false, false, false, 0, 0, profileConnect(idx)),
            MenuItem("Netz-Name", p.name, 0xFFCFE8F5.toInt(), true, null, false, true, true, false, 0, 0, profileNameEdit(p)),
            MenuItem("Server", ReflectorPresets.match(p.host, p.tcpPort)?.let { "${it.label} · ${it.port}" } ?: "Custom",
                if (ReflectorPresets.match(p.host, p.tcpPort) != null) -8403723 else -7352072, true, null,
                false, false, false, false, 0, 0,
                { cycleServer(idx, +1) }, { cycleServer(idx, +1) }, { cycleServer(idx, -1) }),
            // Host/Port nur bei Custom-Server
            (if (ReflectorPresets.match(p.host, p.tcpPort) != null) null
                else MenuItem("Host", p.host.ifBlank { "—" }, -7362122, true, null, false, true, true, false, 0, 0, profileHostEdit(p))),
            (if (ReflectorPresets.match(p.host, p.tcpPort) != null) null
                else MenuItem("Port", p.tcpPort.toString(), -7362122, true, null, false, false, false, false, 0, 0, profilePortEdit(p))),
            MenuItem("Call", p.call, 0xFFCFE8F5.toInt(), true, null, false, false, false, false, 0, 0, profileCallEdit(p)),
            MenuItem("Auth-Key", if (p.authKey.isBlank()) "—" else "••••••", -7362122, true, null, false, false, false, false, 0, 0, profileAuthKeyEdit(p)),
            MenuItem("Default TG", p.primaryTg.toString(), 0xFFFFC21E.toInt(), true, null, false, false, false, false, 0, 0, profileTgEdit(p)),
            MenuItem("Funknetz-ID", state.funknetzId.ifBlank { "—" }, 0xFFCFE8F5.toInt(), true, null, false, false, false, false, 0, 0, funknetzIdEdit()),
            MenuItem("Cluster-TG", if (p.clusterTg >= 1) p.clusterTg.toString() else "—", 0xFFFFC21E.toInt(), true, null, false, false, false, false, 0, 0, clusterTgEdit(p)),
            MenuItem("Name", p.opName, -7362122, true, null, false, true, true, false, 0, 0, profileOpNameEdit(p)),
            MenuItem("Ort", p.location, -7362122, true, null, false, true, true, false, 0, 0, profileLocationEdit(p)),
            MenuItem("Webseite", p.website.ifBlank { "funk.example/app" },
                if (p.website.isBlank()) -7362122 else -15842, true, null, false, false, false, false, 0, 0, profileWebsiteEdit(p)),
            MenuItem("Live-Server", LiveServers.labelOf(p.liveServerKey),
                if (LiveServers.byKey(p.liveServerKey) != null) -8403723 else -7362122, true, null,
                false, false, false, false, 0, 0,
                { cycleLiveServer(idx, +1) }, { cycleLiveServer(idx, +1) }, { cycleLiveServer(idx, -1) }),
            // Verwaltung — ganz unten
            MenuItem("Profil kopieren", "neues aus vorhandenen erstellen", -7352072, true, null, false, false, true, false, 0, 0, { copyProfile(idx) }),
            MenuItem("\u2715 Netzwerk löschen", "", -30070, true, null, false, false, false, false, 0, 0, { deleteProfile(idx) }),
        )
    }

    /** Profil klonen, ans Listenende anhängen, Kopie öffnen. */
    private fun copyProfile(idx: Int) {
        val state = host.state
        val src = state.profiles.getOrNull(idx) ?: return
        // The copy is made by serializing the source and reading it back. If deserializing returns
        // null, nothing is added.
        val c  = NetworkProfile.deserialize(src.serialize()) ?: return
        // The copy's name gets " Kopie" appended and is cut to 40 characters, so "Home" becomes
        // "Home Kopie".
        c.name = ("${src.name.trim()} Kopie").take(40)
        state.profiles.add(c)
        state.save()
        // The source profile page is replaced rather than stacked, so back() from the copy returns
        // to the network list.
        pages.removeLast(); selStack.removeLast()
        push(profilePage(state.profiles.size - 1))
        host.notify("KOPIERT", c.name)
    }

    private fun deleteProfile(idx: Int) {
        val state = host.state
        // At least one profile must remain; deleting the last one is refused with a notice.
        if (state.profiles.size <= 1) { host.notify("NICHT MÖGLICH", "letztes Netzwerk"); return }
        val name = state.profiles.getOrNull(idx)?.name ?: ""
        state.profiles.removeAt(idx)
        // Profiles after the removed one move down by one, so the active index follows them.
        if (idx < state.activeProfile) state.activeProfile = state.activeProfile - 1
        // Example: three profiles with active index 2. Deleting index 0 moves the active index to
        // 1. Deleting index 2 while 2 is active leaves it at 2, which this line clamps to the new
        // last index, 1.
        if (state.activeProfile >= state.profiles.size) state.activeProfile = state.profiles.size - 1
        state.save()
        // Pops the profile page and redraws the level below, which rebuilds the network list
        // without the deleted profile.
        if (pages.size > 1) { pages.removeLast(); selStack.removeLast() }
        render()
        host.notify("GELÖSCHT", name.ifBlank { "Netzwerk" })
    }

    /**
     * Steps by 1 below 10 and by 5 from 10 up, kept within 1..60: 9 goes to 10, 10 to 15, and 60
     * stays 60.
     */
    private fun aprsIntervalUp(cur: Int) = (if (cur < 10) cur + 1 else cur + 5).coerceIn(1, 60)
    /**
     * Mirrors the up step: 15 goes to 10, 10 to 9, and 1 stays 1.
     */
    private fun aprsIntervalDown(cur: Int) = (if (cur <= 10) cur - 1 else cur - 5).coerceIn(1, 60)

    /** Reflektor-Eintrag durchschalten — in der Liste UND Custom. */
    private fun cycleServer(idx: Int, delta: Int) {
        val p = host.state.profiles.getOrNull(idx) ?: return
        // Custom is a virtual entry after the presets: with 3 presets, count is 4 and Custom is
        // index 3.
        val count = ReflectorPresets.all.size + 1                // +1 = Custom am Ende
        // A host and port that match no preset count as Custom.
        val now = ReflectorPresets.match(p.host, p.tcpPort)?.let { ReflectorPresets.all.indexOf(it) } ?: (count - 1)
        // The custom host and port are remembered before switching, so cycling through the presets
        // and back restores the user's own values.
        if (now == count - 1) customHost[idx] = p.host to p.tcpPort   // Custom merken, bevor wir weiterschalten
        // Wraps both ways: with count 4, moving +1 from Custom (3) gives 0, the first preset;
        // moving -1 from 0 gives Custom.
        val next = (now + delta + count) % count
        if (next == count - 1) {                                 // → Custom: gemerkten Host wiederherstellen
            // Without a remembered entry, Custom starts with an empty host and port 5300.
            val (h, port) = customHost[idx] ?: ("" to 5300)
            // In both branches the UDP port is set to the same value as the TCP port.
            p.host = h; p.tcpPort = port; p.udpPort = port
        } else {                                                 // → Reflektor-Liste
            val pr = ReflectorPresets.all[next]
            p.host = pr.host; p.tcpPort = pr.port; p.udpPort = pr.port
        }
        host.state.save()
        render()
    }

    /** Live-Server-Eintrag durchschalten; beim aktiven Profil sofort übernehmen. */
    private fun cycleLiveServer(idx: Int, delta: Int) {
        // A missing or unknown key counts as the first entry of LiveServers.cycleKeys(). The new
        // key is applied right away only when this is the active profile.
        val p = host.state.profiles.getOrNull(idx) ?: return
        val keys = LiveServers.cycleKeys()
        val now  = keys.indexOf(p.liveServerKey).coerceAtLeast(0)
        p.liveServerKey = keys[(now + delta + keys.size) % keys.size]
        host.state.save()
        if (idx == host.state.activeProfile) host.applyLiveServer()
    }

    // ── APRS-MSG-Vorlagen ──────────────────────────────────────

    internal fun aprsTemplatesPage() = Page("APRS MSG") {
        val list = mutableListOf<MenuItem>()
        val tpls = host.state.aprsTemplates
        // A placeholder row is added above the add row only when there are no templates.
        if (tpls.isEmpty()) list += MenuItem("keine Vorlagen", "unten hinzufügen", -7362122, false)
        // Template rows show at most 28 characters, and each one opens the edit page for its own
        // index.
        tpls.forEachIndexed { i, t ->
            list += MenuItem(t.take(28), "ändern/löschen", -15842, true, null, false, false, false, false, 0, 0, { push(aprsTemplateEditPage(i)) })
        }
        list += MenuItem("+ Vorlage hinzufügen", "", -7352072, true, null, false, false, false, false, 0, 0, aprsTemplateAdd())
        list
    }

    internal fun aprsTemplateEditPage(index: Int) = Page("VORLAGE") {
        // The live list from state is handed to the row actions, which change it in place and then
        // save.
        val tpls = host.state.aprsTemplates
        // An index that no longer exists shows empty text instead of failing.
        val t = tpls.getOrNull(index) ?: ""
        // The move-up row passes index > 0 where the other rows pass true. Its action checks the
        // range again before swapping.
        listOf(
            MenuItem("Text", t.take(28), 0xFFCFE8F5.toInt(), true, null, false, false, false, false, 0, 0, aprsTemplateTextEdit(t, index, tpls)),
            MenuItem("▲ nach oben", "", -7362122, index > 0, null, false, false, false, false, 0, 0, aprsTemplateMoveUp(index, tpls)),
            MenuItem("✕ Vorlage löschen", "", -30070, true, null, false, false, false, false, 0, 0, aprsTemplateDelete(index, tpls)),
        )
    }

    // ── GPS / Position ──

    internal fun positionPage() = Page("POSITION") {
        val state = host.state
        // GPS counts as active only when the source is GPS and auto-update is on.
        val autoOn = state.posSource == PositionSource.GPS && state.posAutoUpdate
        // listOfNotNull lets the trailing hint row be left out once a position exists.
        listOfNotNull(
            MenuItem("Quelle", state.posSource.label, -7352072, true, null, false, false, false, false, 0, 0,
                { cyclePosSource(+1) }, { cyclePosSource(+1) }, { cyclePosSource(-1) }),
            MenuItem("Auto-Update", if (state.posAutoUpdate) "an" else "aus", if (state.posAutoUpdate) -12656502 else -7362122, true, null,
                false, false, false, false, 0, 0, posAutoTap(), posAutoNext(), posAutoPrev()),
            MenuItem("Breite (lat)", if (state.hasPosition) "%.4f".format(state.posLat) else "—", -7362122,
                state.posSource == PositionSource.MANUAL, null, false, false, false, false, 0, 0, latEdit()),
            MenuItem("Länge (lon)", if (state.hasPosition) "%.4f".format(state.posLon) else "—", -7362122,
                state.posSource == PositionSource.MANUAL, null, false, false, false, false, 0, 0, lonEdit()),
            MenuItem("Locator", if (state.hasPosition) state.posLocator else "—", -3151627, false),
            MenuItem("Status",
                when {
                    // A missing position outranks every other status, in both the text and the
                    // colour.
                    !state.hasPosition -> "⚠ Position setzen!"
                    autoOn -> "◉ GPS aktiv"
                    else -> "◉ feste Position"
                },
                when {
                    !state.hasPosition -> 0xFFE24B4A.toInt()
                    autoOn -> -12656502
                    else -> -7362122
                },
                false),
            if (!state.hasPosition) MenuItem("Hinweis", "GPS an oder Quelle=manuell", -7362122, false) else null,
        )
    }

    /**
     * Wraps over PositionSource in declaration order in both directions, so +1 from the last value
     * gives the first. It then saves and calls host.applyPosSource.
     */
    private fun cyclePosSource(delta: Int) {
        val values = PositionSource.values()
        val i = (host.state.posSource.ordinal + delta + values.size) % values.size
        host.state.posSource = values[i]
        host.state.save()
        host.applyPosSource()
    }



    /**
     * DMR settings. Every change goes through persist(), which saves state and then calls
     * host.applyDmr().
     */
    internal fun dmrPage(): Page = Page("DMR") {
        val st = host.state
        buildList {
            add(toggle("DMR aktiv", st.dmrEnabled) { st.dmrEnabled = it; persist(); render() })
            // A DMR-ID of 0 or less counts as unset and is shown as "— nötig —" in a warning
            // colour.
            add(MenuItem("DMR-ID", if (st.dmrId > 0) st.dmrId.toString() else "— nötig —",
                if (st.dmrId > 0) 0xFFE2ECF0.toInt() else 0xFFFFC21E.toInt(), onSelect = {
                val cur = if (st.dmrId > 0) st.dmrId.toString() else ""
                prompt("DMR-ID (CallSign-ID, 1–16 Ziffern)", cur, InputType.TYPE_CLASS_NUMBER, st, {it.dmrId.toString()}) {
                    // The check returns null when the input was taken, or an error text that
                    // prompt shows with host.notify. Rejected input leaves the setting unchanged.
                    val n = it.toIntOrNull() ?: return@prompt "nur Ziffern"
                    if (n <= 0) return@prompt "muss > 0 sein"
                    setDmrId(st, n); render()
                    null
                }
            }))
            add(MenuItem("Passwort", if (st.dmrPassword.isNotBlank()) "●●●●●●" else "— nötig —",
                if (st.dmrPassword.isNotBlank()) 0xFFE2ECF0.toInt() else 0xFFFFC21E.toInt(), onSelect = {
                prompt("Passwort (Homebrew)", st.dmrPassword, InputType.TYPE_CLASS_TEXT, st, {it.dmrPassword}) {
                    // Blank input is rejected, so a stored password can be replaced here but not
                    // cleared.
                    if (it.isBlank()) return@prompt "leer nicht erlaubt"
                    st.dmrPassword = it; persist(); render()
                    null
                }
            }))
            // Any dmrProto other than "MMDVM" is shown as Rewind.
            val proto = if (st.dmrProto == "MMDVM") "MMDVM" else "Rewind"
            add(MenuItem("Server", "${st.dmrNet.ifBlank { "von Hand" }} · $proto",
                0xFF8FD0F8.toInt(), onSelect = { push(dmrServerPage()) }))
            add(MenuItem("Master", st.dmrHost.ifBlank { "—" }, 0xFF8FA9B6.toInt(), onSelect = {
                prompt("Host / IP", st.dmrHost, InputType.TYPE_CLASS_TEXT, st, {it.dmrHost}) {
                    // Blank input is rejected here as well; the entered text is stored as typed,
                    // without trimming.
                    if (it.isBlank()) return@prompt "leer nicht erlaubt"
                    st.dmrHost = it; persist(); render()
                    null
                }
            }))
            add(MenuItem("Port", st.dmrPort.toString(), 0xFF8FA9B6.toInt(), onSelect = {
                prompt("Port (1–65535)", st.dmrPort.toString(), InputType.TYPE_CLASS_NUMBER, st, {it.dmrPort.toString()}) {
                    val p = it.toIntOrNull() ?: return@prompt "nur Zahlen"
                    // Ports outside 1..65535 are rejected with a message, and the old port stays.
                    if (p !in 1..65535) return@prompt "außerhalb 1–65535"
                    st.dmrPort = p; persist(); render()
                    null
                }
            }))
            // Alles hier betrifft nur MMDVM-Server.
            if (st.dmrProto == "MMDVM") {
                // In MMDVM mode this protocol row is informational, and the rows after it up to
                // Options exist only for MMDVM.
                add(MenuItem("Protokoll", "MMDVM / Homebrew", 0xFF8FA9B6.toInt(), false))
                add(MenuItem("ESSID", st.dmrEssid.ifBlank { "— ohne —" }, 0xFFE2ECF0.toInt(), onSelect = {
                    prompt("ESSID 1–99", st.dmrEssid, InputType.TYPE_CLASS_NUMBER, st, {it.dmrEssid}) {
                        // Non-numeric input is read as 0. 0 clears the ESSID, stored as empty
                        // text; 1..99 is stored as text, so "05" becomes "5".
                        val v = it.toIntOrNull() ?: 0
                        if (v !in 0..99) return@prompt "0–99 (0 = ohne ESSID)"
                        st.dmrEssid = if (v > 0) v.toString() else ""
                        persist(); render()
                        null
                    }
                }))
                // Left sets TS 1, right sets TS 2, and OK flips between them: 3 - 1 = 2 and 3 - 2
                // = 1.
                add(MenuItem("Zeitschlitz", "TS ${st.dmrSlot}", 0xFFE2ECF0.toInt(),
                    onLeft = { st.dmrSlot = 1; persist(); render() },
                    onRight = { st.dmrSlot = 2; persist(); render() },
                    onSelect = {
                    val slot = 3 - st.dmrSlot
                    st.dmrSlot = slot; persist(); render()
                }))
                // Values outside 4001..4999 are shown as "4000 (keiner)".
                add(MenuItem("StartRef", if (st.dmrStartRef in 4001..4999) st.dmrStartRef.toString() else "4000 (keiner)", 0xFFE2ECF0.toInt(), onSelect = {
                    prompt("StartRef 4001–4999 (4000 = keiner)", st.dmrStartRef.toString(), InputType.TYPE_CLASS_NUMBER, st, {it.dmrStartRef.toString()}) {
                        val v = it.toIntOrNull() ?: return@prompt "nur Zahlen"
                        // Accepts 4000 or any value from 4001 to 4999, so the whole range
                        // 4000..4999 is allowed.
                        if (v != 4000 && v !in 4001..4999) return@prompt "4000 oder 4001–4999"
                        st.dmrStartRef = v; persist()
                        render()
                        null
                    }
                }))
                add(MenuItem("RelinkTime", "${st.dmrRelinkMin} min", 0xFFE2ECF0.toInt(), onSelect = {
                    prompt("RelinkTime in Minuten (0=nie)", st.dmrRelinkMin.toString(), InputType.TYPE_CLASS_NUMBER, st, {it.dmrRelinkMin.toString()}) {
                        // Only non-numeric input is rejected; any number is stored as entered.
                        val m = it.toIntOrNull() ?: return@prompt "nur Zahlen"
                        st.dmrRelinkMin = m; persist()
                        render()
                        null
                    }
                }))
                add(MenuItem("Options", st.dmrOptions.ifBlank { "automatisch aus der TG-Liste" }, 0xFF8FA9B6.toInt(), onSelect = {
                    prompt("Options-Zeile (leer = automatisch)", st.dmrOptions, InputType.TYPE_CLASS_TEXT, st, {it.dmrOptions}) {
                        // Blank input clears the options line; other input is stored trimmed.
                        st.dmrOptions = if (it.isBlank()) "" else it.trim(); persist(); render()
                        null
                    }
                }))
            } else {
                add(MenuItem("Protokoll", "Rewind (Brandmeister-Terminal)", 0xFF8FA9B6.toInt(), false))
            }
            // Private-call entries are counted apart from talk groups, so 5 entries with 2 PCs
            // read "3 TGs · 2 PC".
            val pc = st.dmrTgs.count { it.pc }
            add(MenuItem("Sprechgruppen", "${st.dmrTgs.size - pc} TGs · $pc PC", 0xFFFFC21E.toInt(), onSelect = { openTalkGroups() }))
            add(MenuItem("Nummerndatenbank", host.callDbStatus(), 0xFF8FD0F8.toInt(), onSelect = { openCallDb() }))
            // The SMS row is added only when DmrSms.MENU is set.
            if (DmrSms.MENU) add(MenuItem("DMR-SMS", "${DmrSms.history().size} Nachr.", 0xFF8FD0F8.toInt(), onSelect = { push(dmrSmsPage()) }))
            add(MenuItem("Betriebsart", st.radioMode.label, 0xFF3EE08A.toInt(), onSelect = { changeRadioMode() }))
            // A plus sign is added only for positive gains: +3 dB, 0 dB, -2 dB.
            add(stepper("DMR-Lautstärke", (if (st.dmrGainDb > 0) "+" else "") + "${st.dmrGainDb} dB",
                { st.dmrGainDb -= 1; persist() }, { st.dmrGainDb += 1; persist() }))
            add(toggle("Pegelregelung (DMR)", st.dmrAgc) { st.dmrAgc = it; persist(); render() })
            // OK cycles 0 → 1 → 2 → 3 → 0. The value 3, like any other unknown value, shows "wie
            // Funknetz".
            add(MenuItem("Mikrofonquelle (DMR)", when (st.dmrMicSource) { 0 -> "Standard"; 1 -> "Klar"; 2 -> "Roh"; else -> "wie Funknetz" }, 0xFF8FD0F8.toInt(), onSelect = {
                st.dmrMicSource = (st.dmrMicSource + 1) % 4
                persist(); render()
            }))
            add(toggle("Sende-Regelung (DMR)", st.dmrTxAgc) { st.dmrTxAgc = it; persist() })
            // A treble value of 0 or less shows "aus".
            add(stepper("Höhen senden (DMR)", if (st.dmrTxTreble <= 0) "aus" else "+${st.dmrTxTreble} dB",
                { st.dmrTxTreble -= 1; persist() }, { st.dmrTxTreble += 1; persist() }))
            add(stepper("Mikrofonpegel (DMR)", Format.db(st.dmrMicGainDb),
                { st.dmrMicGainDb -= 1; persist() }, { st.dmrMicGainDb += 1; persist() }))
            add(stepper("TG-Sperre (DMR-Suchlauf)", "${st.dmrHangSec} s",
                { st.dmrHangSec -= 1; persist() }, { st.dmrHangSec += 1; persist() }))
            // The value names the backend. For the AMBE server, the host is appended, or "—" when
            // it is blank.
            val voc = if (st.dmrVocoderMd380) "MD-380-Firmware" else "AMBE-Server " + st.dmrAmbeHost.ifBlank { "—" }
            add(MenuItem("Vocoder", voc, 0xFF8FD0F8.toInt(), onSelect = { push(vocoderPage()) }))
            // OK flips the default network between DMR and Funknetz.
            add(MenuItem("Standard-Netz", if (st.txDefaultDmr) "DMR" else "Funknetz",
                if (st.txDefaultDmr) 0xFF8FD0F8.toInt() else 0xFF3EE08A.toInt(), onSelect = {
                st.txDefaultDmr = !st.txDefaultDmr; persist(); render()
            }))
            // Read-only row. Its value comes from idleTimeout, which the scan timer stepper on the
            // control page sets.
            add(MenuItem("Mode-Haltezeit",
                if (st.idleTimeout > 0) "${st.idleTimeout} s (Scan-Timer)" else "aus", 0xFF8FA9B6.toInt(), false))
            add(MenuItem("Status", host.dmrStatus(), 0xFF8FA9B6.toInt(), false))
            add(MenuItem("Ton", host.dmrAudioStatus(), 0xFF8FA9B6.toInt(), false))
        }
    }

    internal fun vocoderPage(): Page = Page("DMR · VOCODER") {
        val st = host.state
        buildList {
            // Dec selects the AMBE server and inc selects the MD-380 firmware; OK selects MD-380.
            add(MenuItem("Backend", if (st.dmrVocoderMd380) "MD-380-Firmware (lokal)" else "AMBE-Server", 0xFF8FD0F8.toInt(), stepper = true,
                onLeft = { st.dmrVocoderMd380 = false; persist(); render() },
                onRight = { st.dmrVocoderMd380 = true; persist(); render() }, onSelect = {
                st.dmrVocoderMd380 = true; persist(); render()
            }))
            // The rows below depend on dmrVocoderMd380. When it is set, the rows are status, setup
            // and firmware source; otherwise they are host, port, connection test and a hint.
            if (st.dmrVocoderMd380) {
                add(MenuItem("Status", host.md380Status(), 0xFF8FA9B6.toInt(), false))
                // The setup row's text and colour depend on host.md380Ready().
                val ready = host.md380Ready()
                add(MenuItem(if (ready) "Neu einrichten" else "Einrichten",
                    if (ready) "Rechtshinweis · Selbsttest" else "Rechtshinweis · Firmware + Plugin",
                    if (ready) 0xFF8FA9B6.toInt() else 0xFF3EE08A.toInt(), onSelect = { installMd380() }))
                // The URL scheme is stripped for display only; the stored value keeps it.
                add(MenuItem("Plugin-Quelle", st.md380FwUrl.ifBlank { "—" }.removePrefix("https://").removePrefix("http://"),
                    if (st.md380FwUrl.isBlank()) 0xFFFF8A8A.toInt() else 0xFF8FA9B6.toInt(), onSelect = {
                    prompt("Quelle für Firmware + Init-Skript", st.md380FwUrl, InputType.TYPE_CLASS_TEXT, st, {it.md380FwUrl}) {
                        st.md380FwUrl = it.trim(); persist(); render()
                        null
                    }
                }))
            } else {
                // A blank host is shown in the warning colour, and blank input is rejected.
                add(MenuItem("Host", st.dmrAmbeHost.ifBlank { "—" }, if (st.dmrAmbeHost.isBlank()) 0xFFFF8A8A.toInt() else 0xFF8FA9B6.toInt(), onSelect = {
                    prompt("Host / IP des Vocoders", st.dmrAmbeHost, InputType.TYPE_CLASS_TEXT, st, {it.dmrAmbeHost}) {
                        if (it.isBlank()) return@prompt "leer nicht erlaubt"
                        st.dmrAmbeHost = it; persist(); render()
                        null
                    }
                }))
                add(MenuItem("Port", st.dmrAmbePort.toString(), 0xFFE2ECF0.toInt(), onSelect = {
                    prompt("Port (1–65535)", st.dmrAmbePort.toString(), InputType.TYPE_CLASS_NUMBER, st, {it.dmrAmbePort.toString()}) {
                        val p = it.toIntOrNull() ?: return@prompt "nur Zahlen"
                        if (p !in 1..65535) return@prompt "außerhalb 1–65535"
                        st.dmrAmbePort = p; persist(); render()
                        null
                    }
                }))
                add(MenuItem("Verbindung prüfen", host.ambeStatus(), 0xFF8FD0F8.toInt(), onSelect = { checkAmbe() }))
                add(MenuItem("Hinweis", "braucht einen DVSI-Chip (AMBE3000/3003)", 0xFF8FA9B6.toInt(), false))
            }
        }
    }

    // ── DMR-Server ───────────────────────────────────────────────────────

    internal fun dmrServerPage(): Page = Page("DMR · SERVER") {
        buildList {
            // Reloads the server list. The value shows the list's age as reported by
            // host.dmrHostsAge().
            add(MenuItem("Liste laden", "Pi-Star · ${host.dmrHostsAge()}", 0xFF3EE08A.toInt(), onSelect = {
                reloadDmrHosts()
            }))
            // Groups come from the host. An empty list gets one placeholder row telling the user
            // to load the list first.
            val groups = host.dmrHostGroups()
            if (groups.isEmpty()) add(MenuItem("—", "erst die Liste laden", 0xFF8FA9B6.toInt(), false))
            groups.forEach { g ->
                // Wie sich eine Netz-Gruppe ins Terminal einträgt
                val proto = when (g) {
                    "BM" -> "Brandmeister · Rewind"
                    "HB" -> "HBlink · MMDVM"
                    "DMR+" -> "IPSC2 · MMDVM"
                    "FreeDMR", "TGIF" -> "MMDVM"
                    else -> "MMDVM"
                }
                // Each group row shows its entry count and protocol label and opens that group's
                // server list.
                add(MenuItem(g, "${host.dmrHostsOf(g).size} · $proto", 0xFF8FD0F8.toInt(), onSelect = { push(dmrServerListPage(g)) }))
            }
        }
    }

    internal fun dmrServerListPage(g: String): Page = Page("DMR · $g") {
        val st = host.state
        host.dmrHostsOf(g).map { e ->
            val cur = e.host.equals(st.dmrHost, true)
            // The current server is found by comparing host names case-insensitively and is marked
            // with ●.
            MenuItem(if (cur) "● ${e.label}" else e.label, "${e.host}:${e.port}",
                if (cur) 0xFF3EE08A.toInt() else 0xFFE2ECF0.toInt(), onSelect = {
                selectDmrHost(e)
            })
        }
    }

    // ── Die SETUP-Unterseiten ──

    /** Rechtshinweis zum MD-380-Codec vor der Einrichtung. */

    internal fun md380LegalPage(): Page = Page("RECHTSHINWEIS") {
        // A legal notice shown before setup: one long read-only text, then accept or cancel.
        // Accepting stores md380FwAccepted, saves, calls host.md380Setup() and speaks setup hints;
        // cancelling calls back().
        val s = host.state
        listOf(
            MenuItem("Der AMBE+2-Vocoder von DMR ist durch Patente von DVSI geschützt. " +
                "Weder der Codec noch die Funkgeräte-Firmware sind Bestandteil dieser App.\n\n" +
                "Ihr Gerät lädt die original ausgelieferte Tytera MD-380-Firmware selbst von der öffentlichen " +
                "Quelle md380.org, prüft die Prüfsumme und führt daraus ausschließlich die Codec-Routinen in einem " +
                "lokalen ARM-Emulator aus. Nichts davon wird weitergegeben.\n\n" +
                "Sie laden auf eigene Verantwortung. Prüfen Sie selbst, ob Nutzung und Bezug in Ihrem Land zulässig sind.\n\n" +
                "Alternative ohne Rechtsfragen: AMBE-Server mit DVSI-Chip (AMBE3000/3003).",
                "", -1905424, false),
            MenuItem("Verstanden – einrichten", "", -12656502, onSelect = { s.md380FwAccepted = true; s.save(); host.md380Setup()
                host.speakMenu("Einrichtung. Codec-Update per USB-Stick: Anleitung auf md380.org. Rufsignal-Datei: starttx.bin und starttg.bin vom Gerät holen und unter Einstellungen, Stimmen auswählen.") }),
            MenuItem("Abbrechen", "", -30070, onSelect = { back() }),
        )
    }

    /**
     * Talk-group page: the two add rows first, then all private-call entries, then groups, then
     * the remove entry or a placeholder.
     */
    internal fun dmrTgPage(): Page = Page("DMR · SPRECHGRUPPEN") {
        val s = host.state
        val items = mutableListOf<MenuItem>()
        // Nummer eingeben; nach dem Hinzufügen wird die Seite neu aufgebaut und zeigt den neuen
        // Eintrag.
        items += MenuItem("+ Sprechgruppe", "", -12656502, onSelect = DmrTgAddEditAction(this, s))
        items += MenuItem("+ Einzelruf (DMR-ID)", "", -12656502, onSelect = DmrTgPcAddEditAction(this, s))
        // Sorted with private calls first (!pc is false for them), then by number. TG 91, PC 100
        // and TG 9 come out as PC 100, TG 9, TG 91.
        s.dmrTgs.sortedWith(compareBy({ !it.pc }, { it.number })).forEach { e ->
            if (e.pc) {
                // dmrPrivateTo 0 means no private call, so the entry shows as chosen only when its
                // number matches. Clicking a chosen entry writes 0 back, which returns to group
                // call.
                val sel = host.dmrPrivateTo() == e.number
                // Tapping the chosen PC sets 0, which returns to group call; tapping another PC
                // sets its number. Either way the short logic is cleared, state is saved and the
                // page is left.
                items += MenuItem("PC ${e.number}", if (sel) "● gewählt" else "Einzelruf", if (sel) -12656502 else -7362122, onSelect = {
                    host.setDmrPrivateTo(if (sel) 0 else e.number)
                    host.clearTgShortLogic(); host.state.save(); back()
                    host.speakMenu(if (sel) "Einzelruf ${e.number} abgewählt, Rundruf aktiv" else "Einzelruf an ${e.number}")
                    host.pushTransient({ "Profil · ${host.homebrewProtoLabel()}" }, MenuHost.COL_WHITE_DIM)
                })
            } else {
                // A group counts as chosen only while no private call is set.
                val sel = s.dmrFixedTg == e.number && host.dmrPrivateTo() == 0
                // MMDVM: Time-Slot wählen.
                val tsSuffix = if (s.dmrProto == "MMDVM") " · ${if (e.ts in 1..2) "TS${e.ts}" else "TS auto"}" else ""
                // Time-Slot reihum: auto → TS1 → TS2
                val cycle = {
                    e.ts = (e.ts + 1) % 3
                    s.save(); render()
                }
                // Selecting a group also clears any private call, calls host.dmrAdvanceCall() and
                // leaves the page. On MMDVM, left and right cycle e.ts through 0 → 1 → 2 → 0, and
                // values outside 1..2 read "TS auto".
                items += MenuItem("TG ${e.number}", (if (sel) "● gewählt" else "wählen") + tsSuffix,
                    if (sel) -12656502 else -7362122,
                    onSelect = {
                        s.dmrFixedTg = e.number; host.setDmrPrivateTo(0)  // Rundruf wählt auch den Einzelruf ab
                        host.clearTgShortLogic()
                        s.save(); host.dmrAdvanceCall(); back(); host.speakMenu("Sprechgruppe ${e.number}")
                        host.pushTransient({ "Profil · ${host.dmrTargetLabel()}" }, MenuHost.COL_WHITE_DIM)
                    },
                    onLeft = { if (s.dmrProto == "MMDVM") cycle() },
                    onRight = { if (s.dmrProto == "MMDVM") cycle() })
            }

        }
        // With no entries a placeholder replaces the remove row, so the remove page is reachable
        // only when something can be removed.
        if (s.dmrTgs.isEmpty()) items += MenuItem("(keine)", "nur Einzelrufe", -7362122, false)
        else items += MenuItem("Sprechgruppe entfernen", "", -30070, onSelect = { push(dmrTgRemovePage()) })
        items
    }

    /** Alle Sprechgruppen und Einzelrufe als Liste, Bestätigen entfernt den Eintrag. */
    internal fun dmrTgRemovePage(): Page = Page("DMR · ENTFERNEN") {
        val s = host.state
        // Uses the same order as the talk-group page.
        s.dmrTgs.sortedWith(compareBy({ !it.pc }, { it.number })).map { e ->
            val label = (if (e.pc) "PC " else "TG ") + e.number
            // Removes the entry, saves, pops this page, then redraws the talk-group page.
            MenuItem(label, "entfernen", -30070, onSelect = {
                s.dmrTgs.remove(e); s.save()
                back()
                host.speakMenu((if (e.pc) "PC " else "TG ") + e.number + " entfernt")
                render()
            })
        }
    }

    internal fun aprsPage(): Page = Page("APRS") {
        val s = host.state
        // The call comes from the active profile and is blank without one.
        val raw = s.active?.call ?: ""
        // Any SSID already on the profile call is dropped and the APRS SSID is used instead.
        // "ab1cd-7" with SSID 9 shows "AB1CD-9"; with SSID 0 it shows "AB1CD".
        val baseCall = raw.substringBefore('-').uppercase()
        val call = if (s.aprsSsid > 0) "$baseCall-${s.aprsSsid}" else baseCall
        val status = AprsSession.connStatus()
        // The status colour is chosen by the first character of AprsSession.connStatus().
        val statusColor = when {
            status.startsWith("✓") -> -12656502
            status.startsWith("⚠") -> -15842
            else -> -7362122
        }
        // The radius steps by 10 within 10..1500 km and applies at once. The SSID steps by 1
        // within 0..15 and only sets aprsPending, so flushAprs applies it later.
        listOf(
            MenuItem("Server", status, statusColor, false),
            toggle("APRS senden", s.aprsEnabled) {
                s.aprsEnabled = it; s.save(); host.applyAprs(); render()
            },
            toggle("APRS-Empfang", s.aprsRxEnabled) {
                s.aprsRxEnabled = it; s.save(); host.applyAprs(); render()
            },
            // Karten-Hintergrund an/aus.
            toggle("Karte: Hintergrund", s.aprsMapTiles) {
                s.aprsMapTiles = it; s.save()
            },
            stepper("Umkreis", "${s.aprsRadiusKm} km",
                { s.aprsRadiusKm = (s.aprsRadiusKm - 10).coerceAtLeast(10); s.save(); host.applyAprs(); render() },
                { s.aprsRadiusKm = (s.aprsRadiusKm + 10).coerceAtMost(1500); s.save(); host.applyAprs(); render() }),
            MenuItem("Rufzeichen", call.ifBlank { "—" }, -3151627, false),
            stepper("SSID", s.aprsSsid.toString(),
                { s.aprsSsid = (s.aprsSsid - 1).coerceAtLeast(0); s.save(); aprsPending = true; render() },
                { s.aprsSsid = (s.aprsSsid + 1).coerceAtMost(15); s.save(); aprsPending = true; render() }),
            MenuItem("Symbol", s.aprsSymbolLabel(), -7352072,
                onSelect = {
                    val st = host.state
                    st.aprsSymTable = '/'; host.applyAprs(); render()
                    push(Page("APRS · SYMBOL") {
                        // The picker lists every symbol and marks the current one. Picking sets
                        // the code and table '/', applies the change, goes back and speaks the
                        // label.
                        aprsSymbols.map { (code, label) ->
                            MenuItem(label, value = if (st.aprsSymCode == code) "● gewählt" else "", onSelect = { st.aprsSymCode = code; st.aprsSymTable = '/'; host.applyAprs(); back(); host.speakMenu(label) })
                        }
                    })
                }, onLeft = { cycleAprsSymbol(-1) }, onRight = { cycleAprsSymbol(1) }),
            MenuItem("Symbol · Eigenes", "🗺️ Tafel öffnen", -7352072,
                onSelect = { host.openSymbolPicker() }),
            MenuItem("Kommentar", s.aprsComment.ifBlank { "—" }, -3151627, onSelect = { editComment() }),
            stepper(if (s.aprsSmartBeacon) "Intervall (Stand)" else "Intervall", "${s.aprsIntervalMin} min",
                { s.aprsIntervalMin = (s.aprsIntervalMin - 5).coerceAtLeast(5); s.save(); host.applyAprs(); render() },
                { s.aprsIntervalMin = (s.aprsIntervalMin + 5).coerceAtMost(120); s.save(); host.applyAprs(); render() }),
            toggle("SmartBeacon", s.aprsSmartBeacon) {
                // toggle redraws after set, which adds or removes the SmartBeacon setup row that
                // follows.
                s.aprsSmartBeacon = it; s.save()
            },
        // SmartBeacon-Setup nur bei aktivem SmartBeacon.
        *(if (s.aprsSmartBeacon) arrayOf(
            MenuItem("SmartBeacon-Setup", "Speed / Turn-Winkel …", -7352072, onSelect = { push(smartBeaconPage()) }),
        ) else arrayOf()),
            toggle("TG im Status", s.aprsTgInComment) {
                s.aprsTgInComment = it; s.save()
            },
            // Dazu die Netzwahl: FM oder DMR, hinter der TG angehängt oder per {NT}.
            toggle("Netz im Status", s.aprsNetInComment, "FM/DMR hinter der TG · oder {TG} {NT} im Text") {
                s.aprsNetInComment = it; s.save()
            },
            // Gezielte APRS-Nachricht an ein Rufzeichen.
            MenuItem("✉ Nachricht senden", "", -7352072, onSelect = {
                edit("Nachricht senden", "") { text ->
                    val msg = text.trim().take(CALL_TEXT_MAX)
                    // Sending takes two steps. The text is entered first, trimmed and cut to
                    // CALL_TEXT_MAX; then a recipient page opens.
                    push(Page("APRS · AN WEN?") {
                        // Manual entry comes first, then nearby stations from AprsStore sorted by
                        // call. The recipient page is popped only when sendAprs reports success.
                        listOf(MenuItem("Rufzeichen eingeben", onSelect = {
                            edit("Empfänger-Rufzeichen", "") { to ->
                                if (sendAprs(to, msg)) { back(); host.speakMenu("Nachricht nach $to unterwegs") }
                            }
                        })) +
                            // Stationen alphabetisch nach Rufzeichen.
                            AprsStore.nearby(s.posLat, s.posLon, System.currentTimeMillis()).map { it.st }.sortedBy { it.call }.map { st ->
                                MenuItem(st.call, value = "", onSelect = {
                                    if (sendAprs(st.call, msg)) { back(); host.speakMenu("Nachricht nach ${st.call} unterwegs") }
                                })
                            }
                    })
                }
            }),
            MenuItem("APRS MSG", "${host.state.aprsTemplates.size} Vorlagen", -7352072, onSelect = {
                push(aprsTemplatesPage())
            }),
            MenuItem("Verlauf löschen", "${AprsMessages.recent().size} Nachr.",
                -7362122, onSelect = {
                AprsMessages.clearAll(); host.speakMenu("Verlauf gelöscht"); render()
            }),
            MenuItem("Bake jetzt senden", "", -12656502, onSelect = {
                host.applyAprs(); host.beaconNow(); host.speakMenu("Bake gesendet")
            }),
        )
    }

    /** SmartBeacon-Setup: Geschwindigkeits-, Raten- und Kurvenschwellen, Höhe und Ruhe-Anker. */

    internal fun smartBeaconPage(): Page = Page("SMARTBEACON") {
        // Each stepper is clamped: low speed 1..10 km/h, high speed 30..160 km/h, slow rate 5..60
        // min, fast rate 10..180 s, turn angle 10..90°, slope 0..200, turn time 5..120 s, anchor
        // radius 10..500 m.
        val s = host.state
        listOf(
            stepper("Low Speed", "${s.aprsSbSlowKmh} km/h",
                { s.aprsSbSlowKmh = (s.aprsSbSlowKmh - 1).coerceAtLeast(1); s.save() },
                { s.aprsSbSlowKmh = (s.aprsSbSlowKmh + 1).coerceAtMost(10); s.save() }),
            stepper("High Speed", "${s.aprsSbFastKmh} km/h",
                { s.aprsSbFastKmh = (s.aprsSbFastKmh - 5).coerceAtLeast(30); s.save() },
                { s.aprsSbFastKmh = (s.aprsSbFastKmh + 5).coerceAtMost(160); s.save() }),
            stepper("Slow Rate", "${s.aprsSbSlowRate} min",
                { s.aprsSbSlowRate = (s.aprsSbSlowRate - 1).coerceAtLeast(5); s.save() },
                { s.aprsSbSlowRate = (s.aprsSbSlowRate + 1).coerceAtMost(60); s.save() }),
            stepper("Fast Rate", "${s.aprsSbFastSec} sec",
                { s.aprsSbFastSec = (s.aprsSbFastSec - 5).coerceAtLeast(10); s.save() },
                { s.aprsSbFastSec = (s.aprsSbFastSec + 5).coerceAtMost(180); s.save() }),
            stepper("Turn Angle", "${s.aprsSbTurnMin}°",
                { s.aprsSbTurnMin = (s.aprsSbTurnMin - 5).coerceAtLeast(10); s.save() },
                { s.aprsSbTurnMin = (s.aprsSbTurnMin + 5).coerceAtMost(90); s.save() }),
            stepper("Turn Slope", s.aprsSbTurnSlope.toString(),
                { s.aprsSbTurnSlope = (s.aprsSbTurnSlope - 5).coerceAtLeast(0); s.save() },
                { s.aprsSbTurnSlope = (s.aprsSbTurnSlope + 5).coerceAtMost(200); s.save() }),
            stepper("Turn Time", "${s.aprsSbTurnTime} sec",
                { s.aprsSbTurnTime = (s.aprsSbTurnTime - 5).coerceAtLeast(5); s.save() },
                { s.aprsSbTurnTime = (s.aprsSbTurnTime + 5).coerceAtMost(120); s.save() }),
            toggle("Höhe senden", s.aprsAltitude) {
                s.aprsAltitude = it; s.save()
            },
            toggle("Ruhe-Anker", s.aprsAnchor) {
                s.aprsAnchor = it; s.save()
            },
            stepper("Anker-Radius", "${s.aprsAnchorM} m",
                { s.aprsAnchorM = (s.aprsAnchorM - 10).coerceAtLeast(10); s.save() },
                { s.aprsAnchorM = (s.aprsAnchorM + 10).coerceAtMost(500); s.save() }),
        )
    }


    internal fun cycleAprsSymbol(delta: Int) {
        val s = host.state
        // An unknown code counts as index 0. From 'y' at index 16, +1 gives (16 + 1 + 17) % 17 =
        // 0, which is '['.
        val cur = aprsSymbols.indexOfFirst { it.first == s.aprsSymCode }.coerceAtLeast(0)
        s.aprsSymCode = aprsSymbols[(cur + delta + aprsSymbols.size) % aprsSymbols.size].first
        // The table is always reset to '/'. The page is not redrawn here; the caller's render
        // shows the new symbol.
        s.aprsSymTable = '/'
        s.save(); host.applyAprs()
    }


    // ── Bluetooth-PTT, BLE-Monitor, Akku, Datenverbrauch, Debug-Log; Format-Helfer und Zyklen ──


    internal fun blePttPage(): Page = Page("BLUETOOTH-PTT") {
        // Bluetooth PTT page: one row per remembered button, then state, mode, scan, learned key,
        // hint and monitor.
        val s = host.state
        val items = mutableListOf<MenuItem>()
        // Jeden gemerkten Taster als Zeile (Tap = Taster-Seite).
        for ((mac, nm) in s.bleDevices()) {
            // The state text from the host sets the row colour, based on whether it starts with
            // "verbunden".
            val bs = host.btStateOf(mac)
            items.add(MenuItem(
                nm.ifBlank { mac },
                bs,
                if (bs.startsWith("verbunden")) -12656502 else -15842,
                onSelect = { push(bleDevicePage(mac, nm)) },
            ))
        }
        val st = host.btState()
        items.add(MenuItem("Zustand", st,
            if (st.startsWith("verbunden")) -12656502 else -15842, false))
        // OK, left and right all step the mode forward.
        items.add(MenuItem("BLE-Modus", s.blePttMode.label, -7352072,
            onSelect = { cycleBleMode() },
            onLeft = { cycleBleMode() },
            onRight = { cycleBleMode() }))
        // Suche-Knopf: scannt ~8 s und zeigt dann die gefundenen BLE-Geräte.
        items.add(MenuItem(
            if (s.bleDevices().isEmpty()) "Taster suchen"
                else "+ weiteren Taster suchen",
            "BLE ~8 s scannen", -7352072,
            onSelect = { startBleScan() }))
        // Angelernte System-Taste (z.B. Kamera-Auslöser): Gerät und KEYCODE.
        val btKeyLabel = if (s.btKeyCode != 0)
            "${s.btKeyDevice} · " + KeyEvent.keyCodeToString(s.btKeyCode).removePrefix("KEYCODE_")
        else "— nicht angelernt"
        // The learned key code is shown without its prefix, so KEYCODE_CAMERA reads "CAMERA".
        items.add(MenuItem("Kamera-Auslöser / BT-Taste", btKeyLabel,
            if (s.btKeyCode != 0) -12656502 else -7352072,
            onSelect = { host.learnBtKey() }))
        // Angelernt: Hintergrundbetrieb über die Bedienungshilfe.
        if (s.btKeyCode != 0) {
            // The background row and the forget row appear only once a key has been learned.
            val keyOn = host.keyServiceOn()
            items.add(MenuItem(
                "Auslöser im Hintergrund",
                if (keyOn) "✓ aktiv (Bedienungshilfe)"
                    else "aus — antippen: Bedienungshilfe „JaYTrX Tasten“ einschalten",
                if (keyOn) -12656502 else -15842,
                onSelect = { host.openAccessibility() }))
            items.add(MenuItem("Auslöser vergessen", "", -7362122,
                onSelect = { host.forgetBtKey() }))
        }
        items.add(MenuItem("Hinweis", "Taster einschalten, dann suchen", -7362122))
        items.add(MenuItem("BLE-Monitor", "Bytes ablesen", -7352072,
            onSelect = { push(bleMonitorPage()) }))
        items
    }

    /**
     * Forgetting calls host.btForget, then pops this page directly and redraws the list below it.
     */
    internal fun bleDevicePage(mac: String, name: String): Page = Page("TASTER") {
        listOf(
            MenuItem(name.ifBlank { mac }, mac, -7362122),
            MenuItem("Vergessen & abmelden", "", -30070,
                onSelect = { host.btForget(mac); pages.removeLast(); selStack.removeLast(); render() }),
        )
    }

    /**
     * Monitor rows appear newest first; "Aktualisieren" only redraws, which reads host.btMonitor()
     * again.
     */
    internal fun bleMonitorPage(): Page = Page("BLE-MONITOR") {
        val items = mutableListOf(
            MenuItem("Aktualisieren ↻", "Taster drücken, dann tippen",
                -12656502, onSelect = { render() }),
        )
        val rows = host.btMonitor()
        // A placeholder row is shown until the host has recorded any notifications.
        if (rows.isEmpty()) items.add(MenuItem("—", "noch keine Notifications", -7362122))
        else for (r in rows.asReversed()) items.add(MenuItem(r, "", -1905424, true))
        items
    }

    // ────────────────────────── Akku & Hintergrund ──────────────────────────

    internal fun powerPage(): Page = Page("AKKU & HINTERGRUND") {
        // The first row is read-only. The second row's label and colour flip once the host reports
        // that the app is unrestricted.
        val unres = host.batteryUnrestricted()
        arrayListOf(
            MenuItem("Akku-Optimierung",
                if (unres) "✓ ignoriert (optimal)" else "⚠ AN — kann trennen",
                if (unres) -12656502 else -15842, false),
            MenuItem(if (unres) "Erneut anfordern" else "▸ Jetzt ausnehmen",
                "App von Akku-Optimierung ausnehmen",
                if (unres) -7352072 else -12656502, onSelect = { host.requestBatteryUnrestricted() }),
            MenuItem("Autostart / Akku (Hersteller)", "App-Einstellungen öffnen",
                -7352072, onSelect = { host.openAppSettings() }),
            MenuItem("MIUI/Xiaomi", "Autostart EIN, kein Energiesparen, in Recents sperren", -7362122, false),
            MenuItem("Samsung", "Akku: nicht ins Deep-Sleep (nie schlafende App)", -7362122, false),
            MenuItem("Hinweis", "Nur EIN Netz nutzen (WLAN ODER Mobilfunk) - Wechsel = ~10 s Aussetzer", -7362122, false),
        )
    }

    // ────────────────────────── Datenverbrauch ──────────────────────────

    /** Gesamtverbrauch kurz; leer, solange nichts gezählt ist. */
    private fun trafficShort(): String {
        // A total of 0 or less gives empty text, so the root row shows no value.
        val t = Traffic.total(); return if (t <= 0) "" else fmtBytes(t)
    }

    /**
     * Uses binary units with Locale.US decimals: 1_500_000 gives "1.4 MB", 2048 gives "2 KB" and
     * 500 gives "500 B".
     */
    private fun fmtBytes(b: Long): String = when {
        b >= 1_048_576 -> String.format(Locale.US, "%.1f MB", b / 1_048_576.0)
        b >= 1024 -> String.format(Locale.US, "%.0f KB", b / 1024.0)
        else -> "$b B"
    }

    /** Hochgerechneter Stundenverbrauch aus der bisherigen Mittelung. */
    private fun fmtRate(bytes: Long, sinceMin: Long): String {
        // Extrapolates to one hour: 3_145_728 bytes in 30 minutes give 6_291_456 per hour, shown
        // as "6 MB/h". Fewer than 1 minute counts as 1.
        val perHour = bytes * 60.0 / sinceMin.coerceAtLeast(1)
        return if (perHour >= 1_048_576) String.format(Locale.US, "%.0f MB/h", perHour / 1_048_576)
        else String.format(Locale.US, "%.0f KB/h", perHour / 1024)
    }

    internal fun dataUsagePage(): Page = Page("DATENVERBRAUCH") {
        val t = Traffic
        val s = host.state
        // min is at least 1 for the rate, while elapsed below may be 0 for the duration display.
        val min = (t.sinceMs() / 60000).coerceAtLeast(1)
        val elapsed = t.sinceMs() / 60000
        // 1500 minutes read "1d 1:00" and 75 minutes read "1:15"; the day part appears only from
        // 1440 minutes on.
        val dauer = String.format("%s%d:%02d",
            if (elapsed >= 1440) "${elapsed / 1440}d " else "", (elapsed % 1440) / 60, elapsed % 60)
        val items = arrayListOf(
            MenuItem("Aktualisieren ↻", "Laufzeit ${dauer}", -12656502,
                onSelect = { render() }),
            toggle("Datensparen", s.dataSaver) { b ->
                s.dataSaver = b; s.save()
                host.applyDataSaver(); render()
            },
            MenuItem("Gesamt (App)", fmtBytes(t.total()) + " · " + fmtRate(t.total(), min),
                -15842, false),
        )
        // A negative device total is hidden; only values of 0 or more get a row.
        t.deviceTotal().takeIf { it >= 0 }?.let {
            items.add(MenuItem("Gerät (seit Reset)", fmtBytes(it), -7362122, false))
        }
        // Quellen mit Verbrauch, absteigend sortiert.
        Traffic.Src.values().map { it to t.get(it) }.filter { it.second > 0 }
            .sortedByDescending { it.second }.forEachIndexed { _, p ->
                items.add(MenuItem(p.first.label,
                    fmtBytes(p.second) + " · " + fmtRate(p.second, min), -1905424, false))
            }
        // Resets the counters and redraws, so all source rows vanish until traffic is counted
        // again.
        items.add(MenuItem("▸ Zähler zurücksetzen", "", -30070, onSelect = { t.reset(); render() }))
        items
    }

    // ──────────────────────────── Debug-Log ────────────────────────────
    internal fun debugLogPage(): Page = Page("DEBUG-LOG") {
        // Both report entries open reportPage; the flag chooses between sharing the log and
        // uploading it.
        val items = arrayListOf(
            MenuItem("▸ An Entwickler senden", "mit Fehlerbericht · direkt hochladen", -12656502, onSelect = { push(reportPage(false)) }),
            MenuItem("▸ Herunterladen / Teilen", "mit Fehlerbericht · E-Mail / Chat / Datei", -7352072, onSelect = { push(reportPage(true)) }),
            MenuItem("Aktualisieren ↻", "", -7352072,
                onSelect = { render() }),
            MenuItem("Leeren", "", -30070,
                onSelect = { host.clearDebugLog(); render() }),
        )
        val lines = host.debugLog()
        // Shows the last 150 entries, newest first. On touch they form one block of at most 10
        // visible lines; on keyed devices each entry is its own row.
        if (lines.isEmpty()) {
            items.add(MenuItem("—", "noch keine Einträge", -7362122, false))
        } else if (Theme.isTouch()) {
            // Touch: die letzten Einträge als ein mehrzeiliger Block.
            items.add(MenuItem(lines.takeLast(150).asReversed().joinToString("\n"), "",
                -1905424, false, block = true, blockLines = 10))
        } else {
            for (l in lines.takeLast(150).asReversed())
                items.add(MenuItem(l, "", -1905424, true))
        }
        items
    }

    // ────────────────────────── Bluetooth-PTT ──────────────────────────

    private fun cycleBleMode() { val state = host.state; state.blePttMode = PttMode.values()[(state.blePttMode.ordinal + 1) % PttMode.values().size]; state.save() }

    /** Bluetooth-Taster suchen: eigene Seite, dann Ergebnisliste. */
    private fun startBleScan() {
        // An empty placeholder page. Its identity is checked when the scan results arrive.
        val scanning = Page("SUCHE …") { emptyList<MenuItem>() }
        push(scanning)
        host.btScan { found ->
            // Nur übernehmen, wenn das Menü noch offen ist und die Suchseite oben liegt.
            isOpen || return@btScan
            // Results apply only while the menu is open and this very page object is still on top,
            // compared by reference.
            if (pages.lastOrNull() !== scanning) return@btScan
            // The scanning page is removed before a result page or a notice is shown.
            pages.removeLast(); selStack.removeLast()
            // With nothing found, the notice shows the host's Bluetooth state, unless that state
            // starts with "verbunden", "kein Taster" or "Scan".
            if (found.isEmpty()) {
                val st = host.btState()
                host.notify("Bluetooth",
                    if (st.startsWith("verbunden") || st.startsWith("kein Taster") || st.startsWith("Scan"))
                        "kein Gerät gefunden" else st)
                render()
            } else {
                // The result page takes the scanning page's place at the same depth.
                push(blePttResults(found))
            }
        }
    }

    /**
     * found holds (name, MAC) pairs; a blank name shows the MAC. Tapping connects via
     * host.btConnect and redraws.
     */
    private fun blePttResults(found: List<Pair<String, String>>): Page = Page("BLE-TASTER") {
        found.map { (nm, mac) ->
            MenuItem(nm.ifBlank { mac }, mac, -7352072,
                onSelect = { host.btConnect(mac, nm); render() })
        }
    }

    /**
     * 0 and 1 have their own labels; any other value reads "Auto".
     */
    private fun audioOutLabel(v: Int) = when (v) { 0 -> "Hörer"; 1 -> "Lautsprecher"; else -> "Auto" }

    // ─────────────────────────── Audio / Codec ───────────────────────────

    private fun micSourceLabel(v: Int) = when (v) { 1 -> "Klar"; 2 -> "Roh"; else -> "Standard" }

    /**
     * An unknown bitrate counts as index 1 (24000), so +1 gives 32000. From 48000, +1 wraps to
     * 16000.
     */
    internal fun stepBitrate(cur: Int, dir: Int): Int {
        val i = BITRATES.indexOf(cur).let { if (it < 0) 1 else it }
        return BITRATES[(i + dir + BITRATES.size) % BITRATES.size]
    }

    /** Mikro-Quelle weiterschalten + live anwenden. */
    internal fun cycleMicSource(delta: Int) {
        // Three sources wrap both ways: (2 + 1 + 3) % 3 = 0 and (0 - 1 + 3) % 3 = 2. The change is
        // then saved and applied through host.applyAudio().
        val state = host.state
        state.micSource = (state.micSource + delta + 3) % 3
        state.save(); host.applyAudio()
    }

    private fun pttStyleLabel() = when (host.state.pttStyle) {
        // The label for style 1 depends on Theme.isLandscape().
        1 -> if (Theme.isLandscape()) "Balken am Rand" else "Balken (nur quer)"
        2 -> "Schwebend"
        else -> "Standard"
    }

    internal fun cyclePttStyle(delta: Int) {
        val order = listOf(0, 2, 1)   // Standard → Schwebend → Balken (quer)
        val state = host.state
        // An unknown style counts as the first position. From style 1 (position 2), +1 gives
        // position 0, which is style 0.
        val i = order.indexOf(state.pttStyle).coerceAtLeast(0)
        state.pttStyle = order[(i + delta + order.size) % order.size]
        state.save()
        host.applyTouchPtt(); render()
    }




    /**
     * Control page. Several rows appear only on touch devices or only for certain PTT,
     * screensaver, LED or cube settings.
     */
    internal fun controlPage() = Page("BEDIENUNG") {
        val s = host.state
        buildList {
            // OK, left and right all switch between the two TG change modes.
            add(MenuItem("TG-Wechsel", s.tgChangeMode.label, 0xFF8FD0F8.toInt(),
                onSelect = { toggleTgMode() },
                onLeft = { toggleTgMode() },
                onRight = { toggleTgMode() }))
            // Only closeMenu runs here, then the host opens the key test.
            add(MenuItem("Tastentest", "Codes anzeigen", 0xFF8FD0F8.toInt(),
                onSelect = { closeMenu(); host.openKeyTest() }))
            add(toggle("Symbol „JaYTrX PTT“", s.pttLauncher,
                "für Bixby-Taste & Co. (Senden an/aus)") { v ->
                s.pttLauncher = v
                host.applyPttLauncher()
            })
            add(MenuItem("PTT-Modus", s.pttMode.label, 0xFF8FD0F8.toInt(),
                onSelect = { cyclePttMode() },
                onLeft = { cyclePttMode() },
                onRight = { cyclePttMode() }))
            // The toggle delay is offered only on touch devices in TOGGLE mode. It is stepped in
            // 100 ms units through setPttToggleDelay.
            if (Theme.isTouch() && s.pttMode == PttMode.TOGGLE)
                // Steps the toggle delay by 100 ms; setPttToggleDelay keeps it at 0 or more.
                add(stepper("PTT-Verzögerung", pttDelayLabel(s.pttToggleDelayMs),
                    { setPttToggleDelay(s.pttToggleDelayMs - 100) },
                    { setPttToggleDelay(s.pttToggleDelayMs + 100) }))
            if (Theme.isTouch())
                add(toggle("Display-PTT aus", s.hideTouchPtt) { v -> s.hideTouchPtt = v; host.applyTouchPtt() })
            // Stil und Detail-Zeilen (Seite/Größe) nur, solange der Display-PTT sichtbar ist.
            if (Theme.isTouch() && !s.hideTouchPtt) {
                // Style rows are shown only while the display PTT is visible.
                add(MenuItem("PTT-Stil", pttStyleLabel(), 0xFF8FD0F8.toInt(),
                    onSelect = { cyclePttStyle(1) },
                    onLeft = { cyclePttStyle(-1) },
                    onRight = { cyclePttStyle(1) }))
                // The edge side applies only to style 1. The float size applies only to style 2
                // and is stepped by 5 within 80..220.
                if (s.pttStyle == 1)
                    add(MenuItem("Balken-Seite", if (s.pttEdgeLeft) "links" else "rechts", 0xFF8FD0F8.toInt(),
                        onSelect = { s.pttEdgeLeft = !s.pttEdgeLeft; host.applyTouchPtt() },
                        onLeft = { s.pttEdgeLeft = !s.pttEdgeLeft; host.applyTouchPtt() },
                        onRight = { s.pttEdgeLeft = !s.pttEdgeLeft; host.applyTouchPtt() }))
                if (s.pttStyle == 2)
                    add(stepper("PTT-Größe", s.floatPttSize.toString(),
                        { setFloatPttSize(s.floatPttSize - 5) },
                        { setFloatPttSize(s.floatPttSize + 5) }))
            }
            add(toggle("PTT im Hintergrund", s.pttInBackground) { v ->
                s.pttInBackground = v
                host.applyPttBackground()
            })
            // Closes both the menu and the host before the host starts learning the PTT key.
            add(MenuItem("PTT-Taste (HW)", if (s.pttKeyCode != 0) "Taste ${s.pttKeyCode}" else "anlernen",
                0xFF8FD0F8.toInt(),
                onSelect = { closeMenu(); host.close(); host.learnPttKey() }))
            add(MenuItem("Bluetooth-PTT", if (s.blePttMac.isNotBlank()) s.blePttName.ifBlank { s.blePttMac } else "einrichten",
                0xFF8FD0F8.toInt(),
                onSelect = { push(blePttPage()) }))
            // On keyed devices OK plays a preview, while left and right cycle the tone with a
            // preview.
            add(MenuItem("PTT-Ton", s.pttToneLabel(), 0xFF8FD0F8.toInt(), stepper = true,
                onSelect = { host.previewPttTone() },
                onLeft = { cyclePttTone(-1) },
                onRight = { cyclePttTone(1) }))
            // Steps the volume by 10 %, clamped to 0..100, and plays a preview tone.
            add(stepper("PTT-Ton Lautst.", "${s.pttToneVolume} %", { setPttToneVolume(s.pttToneVolume - 10) }, { setPttToneVolume(s.pttToneVolume + 10) }))
            add(toggle("PTT-Release-Ton", s.rogerBeep, set = { v -> s.rogerBeep = v }))
            add(toggle("RX Beep", s.rxBeep, set = { v -> s.rxBeep = v }))
            add(MenuItem("Talker-Stop-Ton", s.rxEndToneLabel(), 0xFF8FD0F8.toInt(), stepper = true,
                onSelect = { host.previewRxEndTone() },
                onLeft = { cycleRxEndTone(-1) },
                onRight = { cycleRxEndTone(1) }))
            // The CW text row appears only when rxEndTone is 3. The entered text is trimmed and
            // upper-cased.
            if (s.rxEndTone == 3)
                add(MenuItem("CW-Zeichen", s.rxEndCw.ifBlank { "—" }, 0xFFCFE8F5.toInt(),
                    onSelect = { edit("CW-Zeichen/Kürzel", s.rxEndCw) { s.rxEndCw = it.trim().uppercase(); s.save(); host.previewRxEndTone() } }))
            add(toggle("Call/TG-Ansage", s.announceCall, set = { v -> s.announceCall = v }))
            // Tempo steps by 10 within 50..200 and volume by 10 within 0..100. Both rows appear
            // only while announcements are on.
            if (s.announceCall) {
                add(stepper("Ansage-Tempo", "${s.ttsRate} %", { setTtsRate(s.ttsRate - 10) }, { setTtsRate(s.ttsRate + 10) }))
                add(stepper("Ansage-Lautst.", "${s.ttsVolume} %", { setTtsVolume(s.ttsVolume - 10) }, { setTtsVolume(s.ttsVolume + 10) }))
            }
            add(toggle("Buddy-Meldung", s.buddyOnlineAlert, set = { v -> s.buddyOnlineAlert = v }))
            add(toggle("Buddy-Online-Ton", s.buddyOnlineBeep, set = { v -> s.buddyOnlineBeep = v }))
            add(MenuItem("Einzelruf-Klingelton", RingPlayer.labelOf(s.privCallTone), 0xFFFFC21E.toInt(), stepper = true,
                onSelect = { host.previewPrivCallTone() },
                onLeft = { cyclePrivCallTone(-1) },
                onRight = { cyclePrivCallTone(1) }))
            add(toggle("Wake on RX", s.wakeOnRx, set = { v -> s.wakeOnRx = v }))
            add(toggle("Statusleiste", s.statusBar, set = { v -> s.statusBar = v; host.applyStatusBar() }))
            add(toggle("Datensparen", s.dataSaver, set = { v -> s.dataSaver = v; host.applyDataSaver() }))
            add(toggle("Auto-Dim", s.autoDim, set = { v -> s.autoDim = v }))
            // Dim and blackout step by 5 s. A value of 0 or less reads "nie" or "aus".
            add(stepper("Dim-Timeout", if (s.dimTimeoutSec <= 0) "nie" else "${s.dimTimeoutSec}s", { s.dimTimeoutSec -= 5 }, { s.dimTimeoutSec += 5 }))
            add(stepper("Display aus nach", if (s.autoBlackoutSec <= 0) "aus" else "${s.autoBlackoutSec}s", { s.autoBlackoutSec -= 5 }, { s.autoBlackoutSec += 5 }))
            // TOT steps by 5 within 0..600 s, silence timeout by 1 within 0..60 s, and the scan
            // timer by 10 within 0..600 s, each clamped by its setter.
            add(stepper("TOT", "${s.totSeconds}s", { setTot(s.totSeconds - 5) }, { setTot(s.totSeconds + 5) }))
            add(stepper("Auto-Aus bei Stille", if (s.voxTimeoutSec <= 0) "aus" else "${s.voxTimeoutSec}s", { setVoxTimeout(s.voxTimeoutSec - 1) }, { setVoxTimeout(s.voxTimeoutSec + 1) }))
            add(stepper("Scan-Timer", if (s.idleTimeout > 0) "${s.idleTimeout}s" else "aus", { setIdleTimeout(s.idleTimeout - 10) }, { setIdleTimeout(s.idleTimeout + 10) }))
            // A dwell time of 0 or less reads "Busy".
            add(stepper("Live-Scanner Verweil", if (s.liveDwellSec <= 0) "Busy" else "${s.liveDwellSec}s",
                { s.liveDwellSec -= 1 }, { s.liveDwellSec += 1 }))
            // Nach Live-Scan: bleiben oder wohin zurück
            add(MenuItem("Scan-Ansicht", s.scanReturnView.label, 0xFF8FD0F8.toInt(),
                onSelect = { cycleScanReturn(1) },
                onLeft = { cycleScanReturn(-1) },
                onRight = { cycleScanReturn(1) }))
            add(MenuItem("QSY-Mitwandern", s.qsyFollowMode.label, 0xFF8FD0F8.toInt(),
                onSelect = { cycleQsyMode(1) },
                onLeft = { cycleQsyMode(-1) },
                onRight = { cycleQsyMode(1) }))
            if (Theme.isTouch()) add(MenuItem("Ausrichtung", s.orientationMode.label, 0xFF8FD0F8.toInt(),
                onSelect = { cycleOrientation(1) },
                onLeft = { cycleOrientation(-1) },
                onRight = { cycleOrientation(1) }))
            if (Theme.isTouch()) {
                add(stepper("Zoom Hochformat", "${s.zoomPort} %", { setZoom(true, s.zoomPort - 5) }, { setZoom(true, s.zoomPort + 5) }))
                add(stepper("Zoom Querformat", "${s.zoomLand} %", { setZoom(false, s.zoomLand - 5) }, { setZoom(false, s.zoomLand + 5) }))
            }
            // The landscape layout row is hidden when the orientation mode is PORTRAIT.
            if (Theme.isTouch() && s.orientationMode != de.telsalix.jaytrxpoc.data.OrientationMode.PORTRAIT)
                add(MenuItem("Quer-Layout", s.landscapeVariant.label, 0xFF8FD0F8.toInt(),
                    onSelect = { cycleLandscapeVariant(1) },
                    onLeft = { cycleLandscapeVariant(-1) },
                    onRight = { cycleLandscapeVariant(1) }))
            add(MenuItem("Screensaver", s.screenSaver.label, 0xFF8FD0F8.toInt(),
                onSelect = { cycleScreenSaver(1) },
                onLeft = { cycleScreenSaver(-1) },
                onRight = { cycleScreenSaver(1) }))
            add(MenuItem("Tastensperre", "🔒 sperren", 0xFFFFC21E.toInt(),
                onSelect = { closeMenu(); host.lockKeys() }))
            add(toggle("PTT trotz Sperre", s.pttWhenLocked,
                "Sendetaste bei gesperrtem Display", set = { v -> s.pttWhenLocked = v }))
            // LED-Anzeige – nur wenn die Geräte-LEDs ansteuerbar sind.
            if (PocLeds.supported) {
                // The LED rows exist only when PocLeds.supported is true.
                add(toggle("Geräte-LED", s.ledTxRx, "rot beim Senden, grün beim Empfang",
                    set = { v -> s.ledTxRx = v }))
                add(MenuItem("LED testen", "4 s rot, 4 s grün", 0xFF8FA9B6.toInt(),
                    onSelect = { PocLeds.test(); host.notify("LED", "rot … dann grün") }))
            }
            // While the dial is on, its sub-line shows host.dialStatus().
            add(toggle("TRX-Dial", s.dialEnabled,
                if (s.dialEnabled) host.dialStatus() else "BLE-Drehregler",
                set = { v ->
                    s.dialEnabled = v
                    host.applyDial()
                    if (v) host.notify("TRX-Dial", "TRX-Dial wird verbunden …") else host.notify("TRX-Dial", "TRX-Dial getrennt")
                }))
            // Cube mode counts as on whenever cubeMode is non-zero. Enabling sets the chosen
            // Betriebsart as mode before applyCube. Disabling sets 0 first, then applies the cube
            // and reapplies the vocoder setting.
            add(toggle("SvxCube", s.cubeMode != 0,
                if (s.cubeMode != 0) host.cubeStatus() else "Bluetooth-Link zum Cube",
                set = { v ->
                    if (v) { s.cubeMode = s.cubeSel.coerceIn(1, 3); s.save(); host.applyCube()
                             // Enabling copies cubeSel, clamped to 1..3, into cubeMode, then saves
                             // and applies.
                             host.notify("SvxCube", "SvxCube verbindet …") }
                    else { s.cubeMode = 0; s.save(); host.applyCube()
                           // Disabling also calls host.applyDmr() after applyCube.
                           host.applyDmr(); host.notify("SvxCube", "SvxCube getrennt") }
                }))
            // The mode row appears only while the cube is on; setCubeSel wraps within 1..3.
            if (s.cubeMode != 0)
                add(MenuItem("SvxCube-Betriebsart",
                    CubeLink.MODES[s.cubeSel.coerceIn(1, 3)], 0xFFCFE8F5.toInt(),
                    onSelect = { setCubeSel(s.cubeSel + 1) },
                    onLeft = { setCubeSel(s.cubeSel - 1) },
                    onRight = { setCubeSel(s.cubeSel + 1) }))
            add(MenuItem("Display aus", "🌙 Funk läuft", 0xFF8FD0F8.toInt(),
                onSelect = { closeMenu(); host.close(); host.blackout() }))
            // Zusatzzeile je nach gewähltem Screensaver
            when (s.screenSaver) {
                // The extra row depends on the screensaver: a text for TEXT, a frequency for QRG,
                // nothing otherwise.
                ScreenSaver.TEXT -> add(MenuItem("Text", s.screenSaverText.ifBlank { "—" }, 0xFFCFE8F5.toInt(),
                    onSelect = { edit("Screensaver-Text", s.screenSaverText) { s.screenSaverText = it.trim(); s.save() } }))
                ScreenSaver.QRG -> add(MenuItem("Frequenz", s.screenSaverQrg.ifBlank { "—" }, 0xFFCFE8F5.toInt(),
                    onSelect = { edit("Frequenz", s.screenSaverQrg) { s.screenSaverQrg = it.trim(); s.save() } }))
                else -> {}
            }
            // Shown only while a hardware PTT key is learned.
            if (s.pttKeyCode != 0)
                // The host clears the learned key code and saves it.
                add(MenuItem("PTT-Taste löschen", "Taste ${s.pttKeyCode}", 0xFF8FA9B6.toInt(),
                    onSelect = { host.clearPttKey(); host.notify("PTT", "PTT-Taste gelöscht") }))
        }
    }




    fun cycleScreenSaver(delta: Int) {
        val s = host.state
        val all = ScreenSaver.values()
        // Wraps over ScreenSaver in both directions and saves.
        s.screenSaver = all[(s.screenSaver.ordinal + delta + all.size) % all.size]
        s.save()
    }

    /**
     * 1300 ms reads "1,3 s", and 0 or less reads "sofort".
     */
    private fun pttDelayLabel(ms: Int) = if (ms <= 0) "sofort" else "${"%.1f".format(ms / 1000.0).replace('.', ',')} s"
    /**
     * Always steps forward, wrapping over PttMode, then saves and applies.
     */
    fun cyclePttMode() { val s = host.state; val all = PttMode.values(); s.pttMode = all[(s.pttMode.ordinal + 1) % all.size]; s.save(); host.applyPttMode() }
    /** Tastenton durchschalten mit Vorschau. */
    fun cyclePttTone(delta: Int) {
        val s = host.state
        val order = s.pttToneOrder
        // A tone missing from pttToneOrder counts as the first one.
        val i = order.indexOf(s.pttTone).coerceAtLeast(0)
        s.pttTone = order[(i + delta + order.size) % order.size]
        s.save()
        host.previewPttTone()
    }
    /**
     * Four values 0..3 wrapping both ways: -1 from 0 gives 3.
     */
    fun cycleRxEndTone(delta: Int) { val s = host.state; s.rxEndTone = (s.rxEndTone + delta + 4) % 4; s.save(); host.previewRxEndTone() }
    fun cycleScanReturn(delta: Int) { val s = host.state; val a = ScanReturnView.values(); s.scanReturnView = a[(s.scanReturnView.ordinal + delta + a.size) % a.size]; s.save(); host.applyScanView() }
    fun cycleQsyMode(delta: Int) { val s = host.state; val a = QsyMode.values(); s.qsyFollowMode = a[(s.qsyFollowMode.ordinal + delta + a.size) % a.size]; s.save() }
    fun cycleScoHold(delta: Int) {
        val s = host.state
        // The cycle order is 0, 30, -1. An unknown value counts as position 0, so the next value
        // is 30.
        val order = intArrayOf(0, 30, -1)
        val i = order.indexOf(s.btScoHold).coerceAtLeast(0)
        s.btScoHold = order[(i + delta + order.size) % order.size]
        s.save()
        host.applyAudio()
        render()
    }

    /**
     * Redraws before host.applyOrientation(), so the row shows the new mode first.
     */
    fun cycleOrientation(delta: Int) {
        val s = host.state
        val all = de.telsalix.jaytrxpoc.data.OrientationMode.values()
        s.orientationMode = all[(s.orientationMode.ordinal + delta + all.size) % all.size]
        s.save()
        render()   // Zeile neu aufziehen
        host.applyOrientation()
    }

    fun cycleLandscapeVariant(delta: Int) {
        val s = host.state
        val v = LandscapeVariant.values()
        s.landscapeVariant = v[(s.landscapeVariant.ordinal + delta + v.size) % v.size]
        s.save()
        host.applyOrientation()
    }

    fun toggleTgMode() {
        val s = host.state
        // Only KNOB and SIDE alternate; any other value switches to KNOB.
        s.tgChangeMode = if (s.tgChangeMode == TgChangeMode.KNOB) TgChangeMode.SIDE else TgChangeMode.KNOB
        s.save()
    }

    /** TG-Liste des aktiven Netzes, dazu die Prio je Betriebsart und die Live-Sperren. */
    fun tgPage(): Page {
        // The title uses the active profile's name, or nothing without an active profile.
        val net = host.state.active?.name ?: ""
        return Page("TG · $net", {
            // One row per TG of the active profile. Muted ones get ⏸ after their prio suffix and a
            // dim colour.
            val items = host.state.tgs.map { tg ->
                val prio = tg.prio.suffix + if (tg.mute) " ⏸" else ""
                // Name and prio suffix are joined; without a name the suffix stands alone, and
                // empty text shows "—".
                val name = if (tg.displayName().isNotBlank()) "${tg.displayName()}$prio" else prio
                MenuItem("TG ${tg.number}", name.ifBlank { "—" },
                    if (tg.mute) 0xFF8FA9B6.toInt() else 0xFFFFC21E.toInt(),
                    onSelect = { push(tgDetailPage(tg)) })
            } + MenuItem("+ TG hinzufügen", "", 0xFF8FD0F8.toInt(), onSelect = {
                push(newTgPage())
            })
            val s = host.state
            // Reihenfolge beim Durchschalten: nach Durchgang → sofort → nur Hinweis
            val order = intArrayOf(0, 2, 1)
            fun prioLabel(p: Int) = when (p) {
                1 -> "nur Hinweis"
                2 -> "sofort"
                else -> "nach Durchgang"
            }
            fun prioColor(p: Int) = when (p) {
                1 -> 0xFF8FA9B6.toInt()
                2 -> 0xFFFFC21E.toInt()
                else -> 0xFF3EE08A.toInt()
            }
            // step walks the order [0, 2, 1]: step(0, 1) = 2, step(1, 1) = 0, step(2, -1) = 0.
            // Unknown values count as position 0.
            fun step(v: Int, d: Int) = order[(order.indexOf(v).coerceAtLeast(0) + d + order.size) % order.size]
            // get is read when the row is built, for its label and colour, and again inside each
            // action, so each action steps from the current value.
            fun prioItem(label: String, get: () -> Int, set: (Int) -> Unit) =
                MenuItem(label, prioLabel(get()), prioColor(get()),
                    onSelect = { set(step(get(), 1)); s.save(); render() },
                    onLeft = { set(step(get(), -1)); s.save(); render() },
                    onRight = { set(step(get(), 1)); s.save(); render() })
            // Touch devices get longer row labels.
            val touch = Theme.isTouch()
            items.toMutableList().apply {
                add(prioItem(if (touch) "Prio im Suchlauf" else "Prio Scan", { s.prioInScan }, { s.prioInScan = it }))
                add(prioItem(if (touch) "Prio im Hold" else "Prio Hold", { s.prioInHold }, { s.prioInHold = it }))
                add(prioItem(if (touch) "Prio im Live-Scanner" else "Prio Live", { s.prioInLive }, { s.prioInLive = it }))
                add(MenuItem(
                    if (touch) "Live-Scanner: gesperrte TGs" else "Live-Sperre",
                    if (s.liveSkip.isEmpty()) "keine" else "${s.liveSkip.size} TG",
                    0xFF8FD0F8.toInt(),
                    onSelect = { push(liveSkipPage()) },
                ))
                // Closes both the menu and the host, then asks the host to refresh TG names.
                add(MenuItem("↻ TG-Namen aktualisieren", "vom Server", 0xFF8FD0F8.toInt(),
                    onSelect = { menuClose(); host.refreshTgNames() }))
            }
        })
    }

    /** TGs, die der Live-Scanner überspringt. Gesetzt werden sie auch über den
     *  Favoriten im Live-Scanner selbst. */
    fun liveSkipPage(): Page = Page("LIVE · GESPERRT", {
        // Iterates a copy of liveSkip. Each row removes its TG, saves and redraws.
        val s = host.state
        val items = ArrayList<MenuItem>()
        s.liveSkip.toList().forEach { tg ->
            val name = Tgdb.nameOrEmpty(tg)
            items.add(MenuItem("TG $tg", if (name.isNotBlank()) "$name · ✕" else "✕ entsperren",
                0xFF8FA9B6.toInt(), onSelect = { s.liveSkip.remove(tg); s.save(); render() }))
        }
        // Non-numeric input is ignored; edit redraws afterwards either way.
        items.add(MenuItem("+ TG sperren", "", 0xFF8FD0F8.toInt(),
            onSelect = { edit("TG-Nummer", "", true) { v -> v.toIntOrNull()?.let { s.liveSkip.add(it); s.save() } } }))
        items.add(MenuItem("Tipp", "im Live-Scanner: Fav → „TG nicht scannen\u201c", 0xFF8FA9B6.toInt(),
            selectable = false))
        items
    })

    /** Neuen TG anlegen: Nummer, Name und Prio. */
    fun newTgPage(): Page {
        var number = 0
        var name = ""
        var prio = TgPrio.NORMAL
        // number, name and prio are locals captured by this page's build and its actions. They
        // survive redraws of this page object, and each newTgPage call starts empty.
        return Page("NEUE TG", {
            listOf(
                MenuItem("TG-Nummer", if (number == 0) "—" else number.toString(),
                    0xFFFFC21E.toInt(),
                    onSelect = { edit("TG-Nummer", "", true) {
                        // Non-numeric input becomes 0, so the create row then reads "Nummer
                        // fehlt".
                        number = it.toIntOrNull() ?: 0
                    } }),
                MenuItem("Name", name.ifBlank { "—" }, 0xFFFFC21E.toInt(),
                    onSelect = { edit("Name des Gesprächs", name) { name = it.trim() } }),
                MenuItem("Prio", prioLabel(prio), 0xFFFFC21E.toInt(),
                    onSelect = {
                        val all = TgPrio.values()
                        prio = all[(prio.ordinal + 1) % all.size]
                        render()
                    },
                    onLeft = {
                        val all = TgPrio.values()
                        prio = all[(prio.ordinal - 1 + all.size) % all.size]
                        render()
                    },
                    onRight = {
                        val all = TgPrio.values()
                        prio = all[(prio.ordinal + 1) % all.size]
                        render()
                    }),
                MenuItem("Anlegen", if (number == 0) "Nummer fehlt" else "TG $number",
                    if (number == 0) 0xFF8FA9B6.toInt() else 0xFF3EE08A.toInt(),
                    onSelect = {
                        if (number == 0) { host.notify("TG", "TG-Nummer fehlt"); return@MenuItem }
                        // Ohne eigenen Namen wird der bekannte TG-Name übernommen
                        if (name.isBlank()) name = Tgdb.nameOrEmpty(number)
                        if (!tgAdd(number, name.ifBlank { null }, prio)) {
                            host.notify("TG", "TG-Liste des Netzes ist voll."); return@MenuItem
                        }
                        menuClose(); host.notify("TG", "TG $number angelegt")
                    }),
            )
        })
    }

    /** Einzelne TG aus der Liste: anwählen oder löschen. */
    fun tgDetailPage(tg: TgEntry): Page {
        // Both actions close the menu and the host afterwards; deleting also notifies.
        return Page("TG ${tg.number}", {
            listOf(
                MenuItem("Anrufen", "Gruppenruf auf diesen TG öffnen",
                    0xFFFFC21E.toInt(), onSelect = {
                        host.selectPrimaryTg(tg.number)
                        menuClose()
                    }),
                MenuItem("Löschen", "", 0xFF8FA9B6.toInt(), onSelect = {
                    tgRemove(tg.number)
                    menuClose(); host.notify("TG", "TG ${tg.number} gelöscht")
                }),
            )
        })
    }

    /** Buddyliste: Rufzeichen mit Vorname, falls bekannt. */
    fun buddyPage(): Page = Page("BUDDYLISTE", {
        // One row per buddy call, with the first name from CallNames when known.
        host.state.buddies.map { call ->
            val nick = CallNames.firstName(call) ?: ""
            MenuItem(call, nick.ifBlank { "" }, 0xFFCFE8F5.toInt(),
                onSelect = { push(buddyDetailPage(call)) })
        } + MenuItem("+ Buddy hinzufügen", "", 0xFF8FD0F8.toInt(), onSelect = {
            edit("Rufzeichen", "") { new ->
                val c = new.trim().uppercase()
                // The entry is trimmed and upper-cased; empty text and duplicates are not added.
                if (c.isNotEmpty() && c !in host.state.buddies) {
                    host.state.buddies.add(c); host.state.save()
                }
            }
        })
    })

    /** Ein einzelner Buddy der Liste. */
    fun buddyDetailPage(call: String): Page {
        // The single row removes the call, saves and closes the menu and host.
        return Page("BUDDY", {
            val nick = CallNames.firstName(call)
            listOf(
                MenuItem("Aus Buddyliste entfernen", if (nick.isNullOrBlank()) call else "$call · $nick",
                    0xFF8FA9B6.toInt(), onSelect = {
                        host.state.buddies.remove(call); host.state.save(); menuClose()
                    }),
            )
        })
    }

    /** Anzeigetext einer TG-Priorität. */
    fun prioLabel(p: TgPrio) = when (p) {
        TgPrio.NORMAL -> "normal"
        TgPrio.HIGH -> "+ (hoch)"
        TgPrio.VERY_HIGH -> "++ (sehr hoch)"
    }

    /** Stepper-Zeile: ◀ wert ▶. */
    private fun stepper(label: String, value: String, dec: () -> Unit, inc: () -> Unit) =
        MenuItem(label, value, 0xFFCFE8F5.toInt(), stepper = true, onLeft = dec, onRight = inc)

    /** Einzelruf-Ton durchschalten, mit Vorschau. */
    fun cyclePrivCallTone(step: Int) {
        // The double modulo handles negative steps: with n = 5 and tone 0, step -1 gives (-1 % 5 +
        // 5) % 5 = 4.
        val n = RingPlayer.patterns.size
        val s = host.state
        s.privCallTone = ((s.privCallTone + step) % n + n) % n
        s.save()
        host.previewPrivCallTone()
        render()
    }

    /** Schalter-Zeile: Tippen oder Drehen schaltet um. */
    internal fun toggle(label: String, on: Boolean, sub: String = "", set: (Boolean) -> Unit) =
        MenuItem(label, sub, switchState = on,
            onSelect = { set(!on); render() },
            onLeft = { set(!on); render() },
            onRight = { set(!on); render() })

    /** Kurzfassung der Mitteilungs-Einstellung. */
    private fun notifySummary(): String {
        // coerceIn keeps an out-of-range stored value from indexing past talkerModes.
        val s = host.state
        return "Sprecher: ${talkerModes[s.notifyTalker.coerceIn(0, 3)]}"
    }

    /** Einstellungen für Mitteilungen, solange die App im Hintergrund ist. */
    fun notifyPage(): Page = Page("MITTEILUNGEN", {
        // OK and right step notifyTalker forward through 0..3. Left adds 3, which equals -1 modulo
        // 4, so 0 goes to 3.
        val s = host.state
        listOf(
            MenuItem("Wenn die App im Hintergrund ist, kommen Mitteilungen von oben. " +
                "Abschalten geht auch in den Android-Einstellungen (je Art).", "", 0xFF8FA9B6.toInt(),
                selectable = false),
            MenuItem("Jemand spricht", talkerModes[s.notifyTalker.coerceIn(0, 3)],
                0xFF8FD0F8.toInt(),
                onSelect = { s.notifyTalker = (s.notifyTalker + 1) % 4; s.save(); render() },
                onLeft = { s.notifyTalker = (s.notifyTalker + 3) % 4; s.save(); render() },
                onRight = { s.notifyTalker = (s.notifyTalker + 1) % 4; s.save(); render() }),
            toggle("Einzelruf", s.notifyPrivCall, "mit Annehmen/Ablehnen") {
                s.notifyPrivCall = it; s.save()
            },
            toggle("Privat-Chat", s.notifyChat) { s.notifyChat = it; s.save() },
            toggle("APRS-Nachricht", s.notifyAprs) { s.notifyAprs = it; s.save() },
        )
    })

    /** Fehlerbericht: Kategorie und Beschreibung, danach Log teilen oder an den Entwickler senden. */
    fun reportPage(share: Boolean): Page {
        return Page("FEHLERBERICHT", {
            // The length counts the trimmed text, so leading and trailing spaces do not reach
            // REPORT_MIN.
            val len = reportText.trim().length
            // Kategorie und Mindestlänge sind Pflicht.
            val ready = len >= REPORT_MIN && reportCat >= 0
            // From the unset value -1, left gives (0 + 7 - 1) % 7 = 6, the last category, while OK
            // and right give 0. The send row acts only when a category is set and the text is long
            // enough.
            listOf(
                MenuItem("Was ist passiert? Wann? Was hast du gemacht, was hast du erwartet?", "", 0xFF8FA9B6.toInt(),
                    selectable = false),
                MenuItem("Kategorie", if (reportCat < 0) "— wählen" else reportCats[reportCat],
                    if (reportCat < 0) 0xFFFF8A8A.toInt() else 0xFF8FD0F8.toInt(),
                    onSelect = { reportCat = (reportCat + 1) % reportCats.size; render() },
                    onLeft = {
                        reportCat = (reportCat.coerceAtLeast(0) + reportCats.size - 1) % reportCats.size; render()
                    },
                    onRight = { reportCat = (reportCat + 1) % reportCats.size; render() }),
                MenuItem("Beschreibung ($len/$REPORT_MIN Zeichen)", reportText.ifBlank { "— antippen und schreiben" },
                    if (len >= REPORT_MIN) 0xFF3EE08A.toInt() else 0xFFFFC21E.toInt(),
                    onSelect = {
                        edit("Beschreibung", reportText) { reportText = it }
                    }),
                MenuItem(if (reportCat < 0) "✕ erst Kategorie wählen"
                         else if (len < REPORT_MIN) "✕ noch ${REPORT_MIN - len} Zeichen"
                         else if (share) "▸ Log teilen" else "▸ Log an Entwickler senden", "",
                         if (ready) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                    onSelect = {
                        if (!ready) return@MenuItem
                        shareLog(reportCats[reportCat], reportText.trim(), share)
                    }),
            )
        })
    }

    /** Öffnet die Texteingabe; das Ergebnis geht an [onDone], danach wird neu gezeichnet. */
    fun edit(title: String, initial: String, numeric: Boolean = false, onDone: (String) -> Unit) =
        host.editText(title, initial, numeric) { v ->
            onDone(v)
            // Runs after onDone, so the page shows the value just set. newTgPage depends on this to
            // show the new number and name.
            render()
        }

    // ── Aktionen der SETUP-Seite ──────────────────────────────────────────────────

    private fun networkAction() = push(networkPage())
    /** Verbindung umschalten: [connected] ist der Stand beim Aufbau der Seite. */
    private fun connectAction(connected: Boolean) { if (connected) host.disconnect() else host.connect() }
    /**
     * Only stores and saves the flag; nothing is applied to the host here.
     */
    private fun autoConnectAction(on: Boolean) { host.state.autoConnect = on; host.state.save() }
    private fun tgAction() = push(tgPage())
    private fun buddyAction() = push(buddyPage())
    private fun audioAction() = push(audioPage())
    private fun positionAction() = push(positionPage())
    private fun aprsAction() = push(aprsPage())
    /**
     * Each of these creates a helper with this menu and invokes it at once.
     */
    private fun dmrAction() = OpenDmrPage(this)()
    private fun chatAction(on: Boolean) = ChatEnabledChange(this)(on)
    private fun operationAction() = OpenControlPage(this)()
    private fun backupAction() = OpenBackupPage(this)()
    private fun installUpdateAction() = InstallUpdate(this)()
    private fun checkUpdateAction() = CheckUpdate(this)()
    private fun batteryAction() = OpenPowerPage(this)()
    private fun notifyAction() = push(notifyPage())
    private fun trafficAction() = OpenDataUsagePage(this)()
    private fun debugLogAction() = OpenDebugLogPage(this)()
    private fun quitAction() = ExitApp(this)()
    /**
     * Asks the host for storage access. backupPage hides the request row once access is granted
     * and the page is redrawn.
     */
    private fun storageAction() = host.requestStorage()

    /** Backup in den Download-Ordner schreiben, dann die Liste neu laden. */
    private fun backupNowAction(state: AppState) {
        // A null file from exportBackup shows "nicht geschrieben". The backup list is reloaded in
        // either case.
        val f = state.exportBackup()
        host.notify("BACKUP", f?.name ?: "nicht geschrieben")
        loadBackupsAsync()
    }

    private fun fileAction(file: File) = push(backupDetailPage(file))

    private fun restoreAction(state: AppState, f: File) {
        // Only a notice results. The menu rows are not rebuilt here, so restored values show on
        // the next render.
        host.notify("BACKUP", if (state.importBackup(f)) "wiederhergestellt" else "nicht lesbar")
    }

    /** Backup-Datei löschen, Detailseite schließen, Liste neu laden. */
    private fun deleteBackupAction(state: AppState, f: File) {
        // Deletes the file, leaves the detail page, then reloads the list in the background.
        state.deleteBackup(f)
        back()
        loadBackupsAsync()
    }

    private fun connectFmAction(state: AppState) {
        // Flips the flag, saves it and passes the new value to the host.
        state.connectFm = !state.connectFm; state.save(); host.setConnectFm(state.connectFm)
    }

    private fun connectDmrAction(state: AppState) {
        state.connectDmr = !state.connectDmr; state.save(); host.setConnectDmr(state.connectDmr)
    }

    private fun profileAction(idx: Int) = push(profilePage(idx))

    /** Neues Netz anlegen und gleich seine Seite öffnen. */
    private fun addNetworkAction() {
        // Appends a default profile, saves, and opens its page directly.
        val state = host.state
        state.profiles.add(state.defaultProfile())
        state.save()
        push(profilePage(state.profiles.size - 1))
    }

    // ── Profil, APRS-Vorlagen, Position: die Aktionen der Zeilen ─────────────────

    private fun profileConnect(idx: Int): () -> Unit = {
        host.state.activeProfile = idx; host.state.save(); host.reconnect()
    }

    /** Texteingabe für ein Profilfeld; das getrimmte Ergebnis wird gespeichert. */
    private fun profileEdit(title: String, cur: String, set: (String) -> Unit): () -> Unit = {
        edit(title, cur) { set(it.trim()); host.state.save() }
    }

    /**
     * profileEdit trims the input before storing and saving.
     */
    private fun profileNameEdit(p: NetworkProfile) = profileEdit("Netz-Name", p.name) { p.name = it }
    private fun profileHostEdit(p: NetworkProfile) = EditHostAction(this, p)
    private fun profilePortEdit(p: NetworkProfile) = EditPortAction(this, p)
    /**
     * The call sign is also upper-cased.
     */
    private fun profileCallEdit(p: NetworkProfile) = profileEdit("Call", p.call) { p.call = it.uppercase() }
    private fun profileAuthKeyEdit(p: NetworkProfile) = profileEdit("Auth-Key", p.authKey) { p.authKey = it }
    private fun profileTgEdit(p: NetworkProfile): () -> Unit = {
        edit("Default TG", p.primaryTg.toString(), true) { v -> v.trim().toIntOrNull()?.let { p.primaryTg = it; host.state.save() } }
    }
    /**
     * funknetzId is stored on host.state itself, not on the profile, so it is shared across all
     * profiles.
     */
    private fun funknetzIdEdit() = profileEdit("Funknetz-ID", host.state.funknetzId) { host.state.funknetzId = it }
    /** Leer oder 0 = kein Cluster-TG. */
    private fun clusterTgEdit(p: NetworkProfile): () -> Unit = {
        edit("Cluster-TG", if (p.clusterTg >= 1) p.clusterTg.toString() else "", true) { v ->
            p.clusterTg = v.trim().toIntOrNull() ?: 0; host.state.save()
        }
    }
    private fun profileOpNameEdit(p: NetworkProfile) = profileEdit("Name", p.opName) { p.opName = it }
    private fun profileLocationEdit(p: NetworkProfile) = profileEdit("Ort", p.location) { p.location = it }
    private fun profileWebsiteEdit(p: NetworkProfile) = profileEdit("Webseite", p.website) { p.website = it }

    private fun aprsTemplateAdd() = AprsTemplateAdder(this)

    /**
     * Blank text is ignored, and the index is checked again because the list may have changed
     * since the page was built.
     */
    private fun aprsTemplateTextEdit(t: String, index: Int, tpls: MutableList<String>): () -> Unit = {
        edit("Vorlage", t) { v -> val x = v.trim(); if (x.isNotBlank() && index in tpls.indices) { tpls[index] = x; host.state.save() } }
    }

    /** Mit der Vorlage darüber tauschen, dann zurück zur Liste. */
    private fun aprsTemplateMoveUp(index: Int, tpls: MutableList<String>): () -> Unit = {
        if (index in 1 until tpls.size) { tpls[index] = tpls[index - 1].also { tpls[index - 1] = tpls[index] }; host.state.save() }
        back()
    }

    /**
     * Removes the template only when the index still exists, then goes back in either case.
     */
    private fun aprsTemplateDelete(index: Int, tpls: MutableList<String>): () -> Unit = {
        if (index in tpls.indices) { tpls.removeAt(index); host.state.save() }
        back()
    }

    /** Auto-Update an/aus; Tippen, links und rechts schalten gleich um. */
    private fun posAutoTap(): () -> Unit = {
        host.state.posAutoUpdate = !host.state.posAutoUpdate; host.state.save(); host.applyPosSource()
    }
    /**
     * OK, left and right all run the same toggle.
     */
    private fun posAutoNext() = posAutoTap()
    private fun posAutoPrev() = posAutoTap()

    /** Koordinate von Hand; Komma oder Punkt als Dezimalzeichen, anderes wird verworfen. */
    private fun posEdit(title: String, cur: Double, set: (Double) -> Unit): () -> Unit = {
        edit(title, if (host.state.hasPosition) cur.toString() else "") { v ->
            v.trim().replace(',', '.').toDoubleOrNull()?.let { set(it); host.state.save(); host.applyManualPos() }
        }
    }
    /**
     * The current coordinate is captured when the row is built. posEdit accepts a comma as the
     * decimal separator and drops input that does not parse.
     */
    private fun latEdit() = posEdit("Breite (lat)", host.state.posLat) { host.state.posLat = it }
    private fun lonEdit() = posEdit("Länge (lon)", host.state.posLon) { host.state.posLon = it }

    // ── DMR ──────────────────────────────────────────────────────────────────────

    /** DMR-Einstellung speichern und der laufenden DMR-Verbindung übergeben. */
    private fun persist() { host.state.save(); host.applyDmr() }

    /**
     * Texteingabe der DMR-Seiten: [check] bekommt die Eingabe und gibt einen Fehlertext zurück
     * (die Eingabe wird verworfen und der Text gemeldet) oder null, wenn sie übernommen ist.
     */
    private fun prompt(title: String, initial: String, inputType: Int, st: AppState,
                       current: (AppState) -> String, check: (String) -> String?) =
        edit(title, initial, inputType == InputType.TYPE_CLASS_NUMBER) { v -> check(v)?.let { host.notify(title, it) } }

    /**
     * The ID is saved and applied right away through persist().
     */
    private fun setDmrId(st: AppState, n: Int) { st.dmrId = n; persist() }
    private fun openTalkGroups() = OpenDmrTgPageAction(this)()
    private fun openCallDb() = OpenCallDbPageAction(this)()
    private fun changeRadioMode() = CycleRadioModeAction(this)()
    private fun installMd380() = Md380LegalPush(this)()
    private fun checkAmbe() = AmbeTestRun(this)()
    private fun reloadDmrHosts() = DmrServerListDownloadAction(this)()
    private fun selectDmrHost(e: DmrHosts.Host) = DmrServerPickAction(this, e)()

    /** Nummerndatenbank (DMR-ID → Rufzeichen): Stand, laden, testen, löschen. */
    internal fun callDbPage(): Page = Page("NUMMERNDATENBANK") {
        // Download and test report their results through host.notify; only the download redraws
        // the menu afterwards.
        listOf(
            MenuItem("Stand", host.callDbStatus(), 0xFF8FA9B6.toInt(), false),
            MenuItem(if (host.callDbHasFull()) "Neu laden" else "Herunterladen", "", 0xFF3EE08A.toInt(),
                onSelect = { host.callDbDownload { host.notify("Nummerndatenbank", it); refresh() } }),
            MenuItem("Testen", "", 0xFF8FD0F8.toInt(), onSelect = { host.callDbTest { host.notify("Nummerndatenbank", it) } }),
            MenuItem("✕ Löschen", "", 0xFFFF8A8A.toInt(), onSelect = { host.callDbDelete() }),
        )
    }

    /** DMR-SMS: an eine DMR-ID schreiben, Sendeformat, Verlauf (Antippen = Antwort). */
    internal fun dmrSmsPage(): Page = Page("DMR-SMS") {
        // The format row flips between big- and little-endian UTF-16. The history follows newest
        // first, with ◂ for incoming and ▸ for outgoing messages, and failed messages in a warning
        // colour.
        listOf(
            MenuItem("✉ SMS schreiben", "DMR-ID eingeben", 0xFF8FD0F8.toInt(), onSelect = DmrSmsIdEditAction(this)),
            MenuItem("Format", if (DmrSms.sendBe) "UTF-16BE" else "UTF-16LE", 0xFF8FD0F8.toInt(),
                onSelect = DmrSmsFlipFormatFirst(this), onLeft = DmrSmsFlipFormatSecond(this), onRight = DmrSmsFlipFormatThird(this)),
        ) + DmrSms.history().asReversed().map { m ->
            MenuItem((if (m.incoming) "◂ " else "▸ ") + (host.dmrCallOf(m.peer) ?: m.peer.toString()), m.text,
                if (m.ok) 0xFFE2ECF0.toInt() else 0xFFFF8A8A.toInt(), onSelect = DmrSmsWriteToPeer(this, m))
        }
    }

    /** SMS-Text eingeben und an [id] senden; das Ergebnis meldet SmsWriteCallback. */
    internal fun smsWrite(id: Int) = edit("SMS an " + (host.dmrCallOf(id) ?: id.toString()), "") { t ->
        if (t.isNotBlank()) host.dmrSmsSend(id, t.trim(), SmsWriteCallback(this))
    }

    // ── APRS ─────────────────────────────────────────────────────────────────────

    /** Höchstlänge eines APRS-Nachrichtentexts (67 Zeichen laut APRS-Protokoll). */
    private val CALL_TEXT_MAX = 67

    /**
     * The comment is stored trimmed, saved and applied at once through host.applyAprs().
     */
    private fun editComment() = edit("Kommentar", host.state.aprsComment) {
        host.state.aprsComment = it.trim(); host.state.save(); host.applyAprs()
    }

    /** APRS-Nachricht absenden; true, wenn sie unterwegs ist (AprsSession gibt dann die msgNo zurück). */
    private fun sendAprs(to: String, msg: String) = AprsSession.sendAprsMessage(to, msg).isNotEmpty()

    // ── Audio ────────────────────────────────────────────────────────────────────

    /** Audio: Pegel, Puffer, Codec, Ausgabe, Bluetooth, Testton; die Zeilen rufen die Audio-Callbacks. */
    internal fun audioPage(): Page = Page("AUDIO") {
        // Audio page; the row callbacks are helper objects built with state and this menu. Noise
        // gate + is inline and clamped to 0..10.
        val s = host.state
        listOf(
            MenuItem("Audio-Sätze", s.audioSetLabel(), 0xFF8FD0F8.toInt(), onSelect = AudioSetOpener(this)),
            stepper("Mikrofonpegel", Format.db(s.micGain), MicGainDown(s, this), MicGainUp(s, this)),
            stepper("Mikrofonpegel (BT)", Format.db(s.micGainBt), MicGainBtDown(s, this), MicGainBtUp(s, this)),
            stepper("Rauschsperre", if (s.noiseGate <= 0) "aus" else s.noiseGate.toString(), NoiseGateDown(s, this),
                { s.noiseGate = (s.noiseGate + 1).coerceIn(0, 10); AudioPageHelpers.refresh(s, this) }),
            stepper("Jitterpuffer", if (s.jitterMs < 0) "Auto" else "${s.jitterMs} ms", JitterDown(s, this), JitterUp(s, this)),
            stepper("Opus-Bitrate", "${s.opusBitrate / 1000} kbit/s", OpusBitrateDown(s, this), OpusBitrateUp(s, this)),
            MenuItem("Mikrofonquelle", micSourceLabel(s.micSource), 0xFF8FD0F8.toInt(),
                onSelect = MicSourceNext(this), onLeft = MicSourcePrevious(this), onRight = MicSourceNextAlt(this)),
            MenuItem("Ausgabe", audioOutLabel(s.audioOut), 0xFF8FD0F8.toInt(),
                onSelect = AudioOutNext(s, this), onLeft = AudioOutPrevious(s, this), onRight = AudioOutNext(s, this)),
            MenuItem("BT-Verbindung halten", when (s.btScoHold) { 0 -> "aus"; -1 -> "immer"; else -> "${s.btScoHold} s" }, 0xFF8FD0F8.toInt(),
                onSelect = ScoHoldNext(this), onLeft = ScoHoldPrevious(this), onRight = ScoHoldNextAlt(this)),
            MenuItem("TX-Punch", if (s.txPunch) "an" else "aus", 0xFF8FD0F8.toInt(),
                onSelect = TxPunchToggle(s, this), onLeft = TxPunchToggleAlt(s, this), onRight = TxPunchToggleAlt(s, this)),
            toggle("Plattform-Effekte", s.platformFx, set = PlatformFxToggle(s, this)),
            toggle("Auto-Lautstärke", s.autoVolume, set = AutoVolumeToggle(s)),
            toggle("Lautstärke merken", s.rememberVolume, set = RememberVolumeToggle(s, this)),
            toggle("BT-Headset-Mikrofon", s.btHeadsetMic, set = BtHeadsetMicToggle(s, this)),
            toggle("BT-Taste = PTT", s.btMicPtt, set = BtMicPttToggle(s, this)),
            toggle("BT-Autoradio-Info", s.btCarInfo, set = BtCarInfoToggle(s, this)),
            toggle("Andere Apps leiser", s.duckOthers, set = DuckOthersToggle(s, this)),
            MenuItem("▸ Testton", "", 0xFF3EE08A.toInt(), onSelect = TestTonePlayer(this)),
        )
    }

    /** Audio-Sätze: gespeicherte Feinjustage laden, die aktuelle speichern, den gewählten löschen. */
    internal fun audioSetPage(): Page = Page("AUDIO-SÄTZE") {
        // One row per saved set. Loading applies both the audio and the DMR audio, but only when
        // loadAudioSet succeeds.
        val s = host.state
        s.audioSets.keys.map { n ->
            MenuItem(n, if (n == s.audioSetActive) "● aktiv" else "laden", 0xFF8FD0F8.toInt(),
                onSelect = { if (s.loadAudioSet(n)) { host.applyAudio(); host.applyDmrAudio() } })
        } + listOf(
            MenuItem("+ Aktuelle speichern", "", 0xFF3EE08A.toInt(), onSelect = { edit("Name des Satzes", s.audioSetActive) { s.saveAudioSet(it) } }),
            MenuItem("✕ Satz löschen", s.audioSetActive.ifBlank { "—" }, 0xFFFF8A8A.toInt(), s.audioSetActive.isNotBlank(),
                onSelect = { s.deleteAudioSet(s.audioSetActive) }),
        )
    }

    // ── Bedienung: Setzer der Stepper-Zeilen (Grenzen wie bei den Callbacks der Seite) ──

    private fun setPttToggleDelay(ms: Int) { host.state.pttToggleDelayMs = ms.coerceAtLeast(0); host.state.save() }
    /**
     * Float PTT size is clamped to 80..220 and applied to the touch PTT at once.
     */
    private fun setFloatPttSize(v: Int) { host.state.floatPttSize = v.coerceIn(80, 220); host.state.save(); host.applyTouchPtt() }
    /**
     * Volume is clamped to 0..100, then a preview tone plays.
     */
    private fun setPttToneVolume(v: Int) { host.state.pttToneVolume = v.coerceIn(0, 100); host.state.save(); host.previewPttTone() }
    /**
     * Rate is clamped to 50..200 and volume (below) to 0..100; both play an announcement preview.
     */
    private fun setTtsRate(v: Int) { host.state.ttsRate = v.coerceIn(50, 200); host.state.save(); host.previewAnnounce() }
    private fun setTtsVolume(v: Int) { host.state.ttsVolume = v.coerceIn(0, 100); host.state.save(); host.previewAnnounce() }
    /**
     * TOT is clamped to 0..600 s, the silence timeout to 0..60 s and the scan timer to 0..600 s,
     * each saved and applied.
     */
    private fun setTot(v: Int) { host.state.totSeconds = v.coerceIn(0, 600); host.state.save(); host.applyAudio() }
    private fun setVoxTimeout(v: Int) { host.state.voxTimeoutSec = v.coerceIn(0, 60); host.state.save(); host.applyAudio() }
    private fun setIdleTimeout(v: Int) { host.state.idleTimeout = v.coerceIn(0, 600); host.state.save(); host.applyIdleTimeout() }
    /** Zoom in Prozent, 60..150 wie Theme.init. */
    private fun setZoom(portrait: Boolean, pct: Int) {
        // Out-of-range zoom values are clamped, so 155 becomes 150.
        val v = pct.coerceIn(60, 150)
        if (portrait) host.state.zoomPort = v else host.state.zoomLand = v
        host.state.save(); host.applyZoom()
    }
    /** Betriebsart 1..3 reihum; bei laufendem Cube gleich als Modus übernommen. */
    private fun setCubeSel(v: Int) {
        val s = host.state
        // Wraps within 1..3: v = 4 gives (4 - 1 + 3) % 3 + 1 = 1, and v = 0 gives (0 - 1 + 3) % 3
        // + 1 = 3.
        s.cubeSel = (v - 1 + 3) % 3 + 1
        // While the cube runs, the new mode replaces cubeMode at once.
        if (s.cubeMode != 0) s.cubeMode = s.cubeSel
        s.save(); host.applyCube()
    }

    // ── TG-Verwaltung ────────────────────────────────────────────────────────────

    private fun menuClose() { closeMenu(); host.close() }

    /** Neuen TG ins aktive Netz; false ohne aktives Netz. */
    private fun tgAdd(number: Int, name: String?, prio: TgPrio): Boolean {
        val s = host.state
        // Returns false without an active profile, and the caller then shows a notice.
        val p = s.active ?: return false
        p.tgs.add(TgEntry(number, name ?: "", prio))
        s.save(); host.sendMonitorLive()
        return true
    }

    private fun tgRemove(n: Int) {
        // Removes every entry with that number, then saves and sends the monitor list to the host.
        host.state.tgs.removeAll { it.number == n }
        host.state.save(); host.sendMonitorLive()
    }

    /** Fehlerbericht: Kategorie und Text gehen mit dem Log an den Entwickler oder in Teilen. */
    private fun shareLog(cat: String, text: String, share: Boolean) {
        // The category is prefixed in brackets, for example "[Ton / Aussetzer] text".
        val t = "[$cat] $text"
        if (share) host.shareDebugLog(t) else host.sendDebugLog(t)
    }
}
