package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import de.telsalix.jaytrxpoc.data.NodeLocations
import de.telsalix.jaytrxpoc.ui.Theme
import java.io.File
import java.util.Locale

/**
 * Slide-over Setup-Menü: Seiten-Stack ([pages]) mit gemerkter Zeilenauswahl je Ebene
 * ([selStack]). Auf Touch-Geräten führt ein Tipp auf den Titel eine Ebene zurück, das
 * Haus schließt das Menü.
 */
class SetupMenu(ctx: Context, internal val host: MenuHost) : LinearLayout(ctx) {
    companion object {
        /**
         * Gemerkter Menü-Stand für den Wiederaufbau nach Neuanlage der Activity:
         * je Ebene Auswahl-Index + Zeilenbeschriftung, alle Seitentitel und der Cursor
         * der obersten Ebene. Wird von [stashForRecreate] gefüllt.
         */
        private class Resume(val steps: List<Pair<Int, String>>, val titles: List<String>, val sel: Int)
        /**
         * Lives in the companion, so it outlasts the SetupMenu instance that is thrown away when
         * the Activity is recreated.
         */
        @Volatile private var resume: Resume? = null
    }
    /** APRS-Änderungen stehen aus; beim Schließen über host.applyAprs() übernommen. */
    internal var aprsPending = false
    /** Zwischengespeicherte Liste der Backup-Dateien. */
    @Volatile private var cachedBackups: List<File>? = null
    private val titleTv = Theme.tv(ctx, "", 14, 0xFFF0B429.toInt(), true)
    private val rowsBox = Theme.col(ctx)
    private val scroll = ScrollView(ctx)
    private val webTv = Theme.tv(ctx, "radio-app.example/trx", 10, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER_HORIZONTAL)
    private val verTv = Theme.tv(ctx, "", 9, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER_HORIZONTAL)
    private val hint = Theme.tv(ctx, "‹ Titel antippen = zurück", 9, 0xFF8FA9B6.toInt(), gravity = Gravity.CENTER_HORIZONTAL)

    // Navigationsstack: [selStack] merkt je Ebene, welche Zeile markiert ist.
    internal val pages = ArrayDeque<Page>()
    internal val selStack = ArrayDeque<Int>()
    private var currentItems: List<MenuItem> = emptyList()
    private var forceScrollTop = false
    private var revealSel = false
    /** Suchfilter der Einzelruf-Seite (Teilstring des Rufzeichens). Leer = alle. */
    internal var pcFilter = ""
    private val customHost = HashMap<Int, Pair<String, Int>>()

    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF060809.toInt())
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        // Starts hidden; isOpen is derived from this visibility.
        visibility = GONE

        val titleRow = Theme.row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        titleTv.setPadding(0, Theme.px(2), 0, Theme.px(4))
        // Titel antippen = eine Ebene zurück.
        if (Theme.isTouch) {
            titleTv.isClickable = true
            titleTv.setOnClickListener { back() }
        }
        // Zero width with weight 1 pushes the house icon to the right edge.
        titleRow.addView(titleTv, Theme.lp(0, Theme.WRAP, 1f))
        titleRow.addView(Theme.tv(ctx, "🏠", 16, 0xFFCFE8F5.toInt(), gravity = Gravity.CENTER).apply {
            setPadding(Theme.px(10), Theme.px(2), Theme.px(4), Theme.px(4))
            if (Theme.isTouch) {
                isClickable = true
                // closeMenu runs first, so pending APRS changes are applied and the state is saved
                // before the host closes.
                setOnClickListener { closeMenu(); host.close() }
            }
        }, Theme.lp(Theme.WRAP, Theme.WRAP))
        addView(titleRow, Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) },
            Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(6) })
        // Scrollbarer Mittelteil mit den Menüzeilen.
        scroll.isVerticalScrollBarEnabled = true
        scroll.isFocusable = false   // zieht nie das D-Pad-Fokusrechteck auf sich
        // Rows cannot take D-pad focus, so navigation stays with the menu's own selection.
        scroll.descendantFocusability = ScrollView.FOCUS_BLOCK_DESCENDANTS
        scroll.addView(rowsBox, android.widget.FrameLayout.LayoutParams(Theme.MATCH, Theme.WRAP))
        // Zero height with weight 1 lets the rows fill the space between the title and the footer.
        addView(scroll, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(6) })

        // Footer mit Weblink und Version; auf Touch-Geräten tippbar.
        verTv.text = "JaYTrX " + appVersion() + " (" + buildCode() + ")"
        val footer = Theme.col(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 6)
            setPadding(Theme.px(9), Theme.px(3), Theme.px(9), Theme.px(3))
            addView(webTv, Theme.lp(Theme.WRAP, Theme.WRAP))
            addView(verTv, Theme.lp(Theme.WRAP, Theme.WRAP).apply { topMargin = Theme.px(1) })
            if (Theme.isTouch) {
                isClickable = true
                setOnClickListener {
                    try { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://radio-app.example/trx")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    catch (_: Exception) {}
                }
            }
        }
        addView(footer, Theme.lp(Theme.WRAP, Theme.WRAP).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = Theme.px(6) })
        addView(hint, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(4) })
    }

    val isOpen get() = visibility == VISIBLE

    /** Offenes Menü neu zeichnen. */
    fun refresh() { if (isOpen) render() }

    fun open() {
        // Both stacks are emptied together, so each new session starts at the root with no
        // leftover selections.
        pages.clear(); selStack.clear()
        push(rootPage())
        visibility = VISIBLE
    }

    /** Öffnet direkt im Bereich Netzwerk. */
    fun openNetwork() {
        pages.clear(); selStack.clear()
        // The root is pushed underneath, so going back from Netzwerk lands on the main menu.
        push(rootPage())
        push(networkPage())
        visibility = VISIBLE
    }

    /** Direkt auf der Einzelruf-Seite öffnen. */
    fun openPrivateCall() {
        pages.clear(); selStack.clear()
        // Resets the search, so an old filter does not hide stations when the page opens.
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
    private fun privateCallPage(): Page = Page("EINZELRUF") build@{
        val list = ArrayList<MenuItem>()
        val active = host.privateCallActive()
        if (active.isNotBlank()) {
            list.add(MenuItem("▪ Einzelruf läuft", active, 0xFF3EE08A.toInt(), false))
            list.add(MenuItem("✕ Einzelruf beenden", "", 0xFFFF8A8A.toInt(),
                onClick = { host.endPrivateCall() }))
            // While a call is running, search and station rows are left out; only the status and
            // hang-up remain.
            return@build list
        }
        val shown = if (pcFilter.isBlank()) "— alle —" else pcFilter
        list.add(MenuItem("🔍 Suche", shown, 0xFF8FD0F8.toInt(),
            onClick = { host.editPrivateCallFilter() }))
        list.add(MenuItem("🔢 Nummer wählen", "Funknetz-/DMR-ID", 0xFF8FD0F8.toInt(),
            onClick = { host.dialPrivateCallId() }))
        val filter = pcFilter
        val own = host.state.stationCall.trim().uppercase(Locale.ROOT)
        // Your own callsign is compared after trimming and uppercasing, so case or surrounding
        // spaces do not keep it in the list.
        val found = host.nodeCalls()
            .filter { it.trim().uppercase(Locale.ROOT) != own }
            .filter { filter.isBlank() || it.contains(filter) }

        fun add(call: String, buddy: Boolean) {
            val loc = NodeLocations.get(call)
            list.add(MenuItem(if (buddy) "★ $call" else call, loc?.location ?: "",
                if (buddy) 0xFF3EE08A.toInt() else 0xFFFFC21E.toInt(),
                onClick = { host.startPrivateCall(call) }))
        }

        if (found.isEmpty()) {
            list.add(MenuItem(if (filter.isBlank()) "keine Stationen online" else "nichts gefunden",
                if (filter.isBlank()) "Live-Server nötig" else "Suche ändern", 0xFF8FA9B6.toInt(), false))
        } else {
            val (buddies, others) = found.partition { host.isBuddyForPrivateCall(it) }
            for (call in buddies) add(call, true)
            // The separator appears only when both groups have entries.
            if (buddies.isNotEmpty() && others.isNotEmpty()) {
                list.add(MenuItem("— weitere Stationen —", "", 0xFF8FA9B6.toInt(), false))
            }
            // Buddies are never capped; the other stations are. With 75 others, 60 rows are shown
            // and then "… 15 weitere".
            for (call in others.take(60)) add(call, false)
            if (others.size > 60) {
                list.add(MenuItem("… ${others.size - 60} weitere", "Suche eingrenzen", 0xFF8FA9B6.toInt(), false))
            }
        }
        list
    }

    private val aprsSymbols = listOf('[' to "Person", '>' to "Auto", '<' to "Motorrad", 'b' to "Fahrrad",
        '-' to "Haus", 'R' to "Wohnmobil", 'k' to "LKW", 'U' to "Bus", 'v' to "Van", 'j' to "Jeep",
        'Y' to "Segelboot", 's' to "Boot", '^' to "Flugzeug", 'O' to "Ballon", 'a' to "Ambulanz",
        'f' to "Feuerwehr", 'y' to "Antenne")

    /** Rufzeichen, dessen Call-DB-Lookup gerade läuft (leer = keiner). */
    internal var callDbBusy = ""


    private fun flushAprs() {
        if (!aprsPending) return
        // The flag is cleared before applyAprs, so a second close applies the same batch at most
        // once.
        aprsPending = false
        host.applyAprs()
    }

    fun closeMenu() {
        // APRS changes reach the host before the state is saved.
        flushAprs()
        visibility = GONE
        host.state.save()
    }

    /** versionCode für die Versionsanzeige; 0, wenn er nicht lesbar ist. */
    private fun buildCode(): Long {
        var c = 0L
        try {
            val i = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 on. Older releases only have the int versionCode.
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
        // Cleared first, so a closed menu or any failure below never leaves a stale state from an
        // earlier stash.
        resume = null
        if (isOpen && pages.isNotEmpty()) {
            try {
                val steps = ArrayList<Pair<Int, String>>()
                // Only levels below the top one are recorded, since each step is the row that
                // opened the next page. selStack[i] is read by page position, so both stacks must
                // stay the same length.
                for (i in 0 until pages.size - 1) {
                    val sel = selStack[i]
                    // Rebuilds the page to read the row label; a selection outside the rebuilt
                    // list, or a row with a null label, returns here and leaves resume null from
                    // the reset above.
                    val label = pages[i].build().getOrNull(sel)?.label ?: return
                    steps.add(sel to label)
                }
                // The top level's cursor is kept separately because no deeper page hangs off it.
                resume = Resume(steps, pages.map { it.title }, selStack.last())
            } catch (_: Exception) {
                resume = null
            }
        }
    }

    internal val REPORT_MIN = 50
    internal val reportCats = listOf("Verbindung / Abbrüche", "Ton / Aussetzer", "Prio / Scan / Hold",
        "Bedienung / Tasten", "Einzelruf", "Chat / APRS", "Sonstiges")
    /**
     * Starts at -1, which is outside the index range of reportCats.
     */
    internal var reportCat = -1
    internal var reportText = ""

    private val BITRATES = intArrayOf(16_000, 24_000, 32_000, 48_000)
    private val talkerModes = listOf("aus", "nur Buddys", "nur Prio-TGs", "jeder Sprecher")
}
