/*
 * Drives the SSTV screen as a single view with three pages: a gallery of received and sent images
 * and of drafts, a detail page for one image, and a compose page that builds an image and sends
 * it. Every page is rebuilt from scratch by rebuild(), which clears topBox and list and refills
 * `entries`, the list that key navigation and highlighting work on. Shared state lives in
 * SstvSession, and the host calls update() to poll it, which rebuilds only when a watched value
 * changed. The compose page keeps its state in view fields and layoutState, which EditCanvas edits
 * by touch, and it hands the rendered image to the host to send.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.sstv.DrmTxProfile
import de.telsalix.jaytrxpoc.sstv.SstvCompose
import de.telsalix.jaytrxpoc.sstv.SstvDraft
import de.telsalix.jaytrxpoc.sstv.SstvItem
import de.telsalix.jaytrxpoc.sstv.SstvLayout
import de.telsalix.jaytrxpoc.sstv.SstvMode
import de.telsalix.jaytrxpoc.sstv.SstvModes
import de.telsalix.jaytrxpoc.sstv.SstvSession
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.Footer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SSTV: Galerie der empfangenen und gesendeten Bilder, Entwuerfe und Vorlagen,
 * Zusammenstellen und Senden (SSTV oder EasyPal).
 */
class SstvView(ctx: Context) : LinearLayout(ctx) {

    /**
     * Callbacks into the hosting screen. The view never sends, picks files or changes talkgroups
     * itself; every outside action goes through these methods.
     */
    interface Host {
        fun toast(title: String, text: String, ok: Boolean)
        fun onTg(): Boolean
        fun currentTg(): Int
        /**
         * A non-null result means sending is blocked. It is shown as a warning hint on the compose
         * page, greys out SENDEN and is toasted when send() is called.
         */
        fun blockReason(): String?
        fun myCall(): String
        fun pickImage()
        fun hasCamera(): Boolean
        fun takePhoto()
        /**
         * The callback gets the chosen SSTV mode and an optional DRM profile. A non-null profile
         * switches compose onto the digital send path, using the profile's canvas mode for
         * rendering.
         */
        fun pickMode(done: (SstvMode, DrmTxProfile?) -> Unit)
        fun edit(title: String, initial: String, numeric: Boolean, done: (String) -> Unit)
        fun goToTg(tg: Int)
        /**
         * `rgb` is SstvCompose.rgbOf(preview), and `source` is null whenever the image already
         * carries burnt-in text. `cw` is the upper-cased own call, or null when the CW ID is
         * switched off.
         */
        fun send(rgb: ByteArray, preview: Bitmap, source: Bitmap?, mode: SstvMode,
                 call: String, cw: String?)
        fun sendEasyPal(preview: Bitmap, source: Bitmap?, call: String,
                        profile: DrmTxProfile, waterfall: String?)
        fun share(it: SstvItem)
        /**
         * `done` runs after saving. The gallery uses it to leave marking mode and rebuild.
         */
        fun saveImages(list: List<SstvItem>, done: () -> Unit)
    }

    /**
     * While null, update(), the gallery, detail and compose builders and send() return early, so
     * nothing is drawn or sent.
     */
    var host: Host? = null

    /**
     * Only one page is built at a time, and `page` decides which builder rebuild() calls.
     */
    private enum class Page { GALLERY, DETAIL, COMPOSE }
    private var page = Page.GALLERY

    /**
     * Cycled by toggleTab() through 0→1→2→0. Tab 2 shows drafts and templates instead of items.
     */
    private var tab = 0      // 0 = RX, 1 = TX, 2 = Entwuerfe
    // Markier-Modus der Galerie.
    private var selecting = false
    /**
     * Ids of marked items. Every gallery rebuild prunes it to the ids of the current tab, so
     * switching tabs drops stale marks.
     */
    private val marked = HashSet<String>()
    /**
     * Ids of all items in the current tab, not just the first 60 shown, so "mark all" also covers
     * tiles that are not displayed.
     */
    private var tabIds: List<String> = emptyList()

    /**
     * A snapshot of the item picked in the gallery. buildDetail looks it up again by id to get its
     * current state.
     */
    private var open: SstvItem? = null
    /**
     * Two-tap delete on the detail page: the first tap sets this flag and relabels the button, and
     * the second tap deletes.
     */
    private var askDelete = false
    /**
     * The same two-tap confirmation for bulk delete. Any change to the marks resets it, so a
     * confirmation always applies to the count shown.
     */
    private var askBulk = false
    /**
     * openDraft sets at most one of draftId and tplId. A draft id is deleted after sending, while
     * a template id is never set as draftId, so the template survives.
     */
    private var draftId: String? = null    // geoeffneter Entwurf
    private var tplId: String? = null      // geoeffnete Vorlage

    private var btnAll: TextView? = null
    private var btnSave: TextView? = null
    private var btnDel: TextView? = null
    /**
     * Maps an item id to its tile label and base text, so refreshMarks can add or remove the check
     * mark without rebuilding.
     */
    private val markLabels = HashMap<String, Pair<TextView, String>>()

    /**
     * Day.month. hour:minute stamps for tiles and the detail page, formatted with the German
     * locale.
     */
    private val stamp = SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY)

    /**
     * Public so the host can fill the footer. It sits below the scroll area.
     */
    val footer = Footer(context)
    /**
     * Header status text. update() rewrites its text and colour on each call.
     */
    private val status = Theme.tv(ctx, "", 12, 0xFF8FA9B6.toInt(), true, Gravity.END).apply {
        // Tippen wechselt auf die erste andere TG.
        setOnClickListener {
            val h = host ?: return@setOnClickListener
            val cur = h.currentTg()
            // Jumps to the first talkgroup in SstvSession.TGS that differs from the current one.
            // The fixed fallback is used when every entry equals the current TG or the list is
            // empty.
            val next = SstvSession.TGS.firstOrNull { it != cur } ?: SstvSession.TG
            h.goToTg(next)
        }
    }
    // Zuletzt angezeigte TG, damit ein Wechsel neu aufbaut.
    private var lastTgShown = -1

    /**
     * topBox holds fixed content above the list: the live box in the gallery, the large image in
     * detail, and the canvas in compose. `list` holds the scrollable buttons and tiles.
     */
    private val topBox = Theme.col(ctx)
    private val list = Theme.col(ctx)
    /**
     * Focus is blocked for the ScrollView and its children because key navigation runs through
     * `entries` and `selected`, not through Android focus. ensureVisible scrolls by hand.
     */
    private val scroll = ScrollView(ctx).apply {
        overScrollMode = View.OVER_SCROLL_NEVER
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        addView(list, Theme.lp(Theme.MATCH, Theme.WRAP))
    }

    // Live-Bild beim Senden und Empfangen.
    private val liveBox = Theme.col(ctx).apply { visibility = GONE }
    /**
     * Shows the bitmap being sent or received. refreshLive swaps it only when the bitmap object
     * changes.
     */
    private val liveImg = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(0xFF0A1015.toInt())
    }
    /**
     * Text line of the live box: TX or RX, mode and progress.
     */
    private val liveTxt = Theme.tv(ctx, "", 12, 0xFF3EE08A.toInt(), true)
    /**
     * max 1000 lets progress be set in tenths of a percent, for example 0.473 × 1000 = 473.
     */
    private val liveBar = ProgressBar(ctx, null,
        android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }

    /**
     * Values seen at the previous update(). Comparing against them decides whether a rebuild is
     * needed, and -1 forces the first one.
     */
    private var lastRev = -1
    private var lastOnTg = false
    private var lastServer = ""
    private var lastBusy = false

    // Bedienbare Eintraege fuer die Tastennavigation.
    private class Entry(val view: View, val action: () -> Unit)
    /**
     * Every actionable view in build order. onOk, moveSelection and highlight index into this list
     * with `selected`.
     */
    private val entries = ArrayList<Entry>()
    private var selected = 0

    /**
     * Fixed chrome: title row, separator, topBox, the scroll area that takes the remaining height
     * (weight 1), and the footer.
     */
    init {
        orientation = VERTICAL
        setPadding(Theme.px(10), Theme.px(7), Theme.px(10), Theme.px(7))
        setBackgroundColor(0xFF060809.toInt())

        addView(Theme.row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Theme.tv(ctx, "SSTV", 15, 0xFF3EE08A.toInt(), true),
                Theme.lp(Theme.WRAP, Theme.WRAP))
            addView(status, Theme.lp(0, Theme.WRAP, 1f))
        }, Theme.lp(Theme.MATCH, Theme.WRAP))
        addView(View(ctx).apply { setBackgroundColor(0xFF223040.toInt()) },
            Theme.lp(Theme.MATCH, Theme.px(1)).apply { topMargin = Theme.px(5) })

        addView(topBox, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(5) })
        addView(scroll, Theme.lp(Theme.MATCH, 0, 1f).apply { topMargin = Theme.px(4) })
        addView(footer, Theme.lp(Theme.MATCH, Theme.WRAP).apply { topMargin = Theme.px(5) })

        // The live box is assembled here but not attached. buildGallery moves it into topBox on
        // each gallery rebuild, so it never shows on the other pages.
        liveBox.addView(liveImg, Theme.lp(Theme.MATCH, Theme.px(if (Theme.isTouch()) 150 else 110)))
        liveBox.addView(liveTxt, Theme.lp(Theme.MATCH, Theme.WRAP))
        liveBox.addView(liveBar, Theme.lp(Theme.MATCH, Theme.px(8)))
    }

    /**
     * Polled by the host. It refreshes the header every time, rebuilds only when a value relevant
     * to the current page changed, then refreshes the live block.
     */
    fun update() {
        val h = host ?: return
        val on = h.onTg()
        status.text = if (on) "TG ${h.currentTg()} ⇄" else "nicht auf TG ⇄"
        status.setTextColor(if (on) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt())
        // Sending, SSTV reception or DRM state 2 all count as busy. The gallery rebuilds when this
        // flips.
        val busy = SstvSession.sending || SstvSession.receiving ||
            SstvSession.drm.state == 2

        // Nur bei echter Aenderung neu aufbauen.
        val tg = h.currentTg()
        // The gallery depends on the item revision, TG state, busy flag, server text and TG
        // number, while detail only needs the revision. Compose rebuilds on TG entry or exit
        // because the send block depends on it.
        when (page) {
            Page.GALLERY -> if (SstvSession.rev != lastRev || on != lastOnTg ||
                busy != lastBusy || SstvSession.serverActive != lastServer ||
                tg != lastTgShown) rebuild()
            Page.DETAIL -> if (SstvSession.rev != lastRev) rebuild()
            Page.COMPOSE -> if (on != lastOnTg) rebuild()   // Sperre haengt an der TG
        }
        // The snapshots are updated after the comparison, so the next call compares against what
        // this call saw.
        lastTgShown = tg
        lastOnTg = on; lastBusy = busy; lastServer = SstvSession.serverActive
        // Runs on every update so progress moves even when nothing is rebuilt.
        refreshLive()
    }

    /** Live-Bild und -Status auffrischen, ohne neu aufzubauen. */
    fun refreshLive() {
        // Live-Block nur in der Galerie.
        val bmp = if (SstvSession.sending) SstvSession.sendBitmap
                  else if (SstvSession.receiving) SstvSession.liveBitmap else null
        // EasyPal-Empfang ohne Bild: nur Status und Segmentfortschritt.
        val drm = SstvSession.drm
        // Digital reception in DRM state 2 with no image yet: the box shows only status text and a
        // segment bar, and the image view is hidden.
        if (bmp == null && drm.state == 2 && page == Page.GALLERY) {
            liveBox.visibility = VISIBLE
            liveImg.visibility = GONE
            // Taking the larger value keeps the counter sane when segRx exceeds segTotal, for
            // example segTotal 0 with segRx 5 gives total 5.
            val total = maxOf(drm.segTotal, drm.segRx)
            val who = SstvSession.drmWho
            val mode = drm.mode
            val qam = drm.qam
            val rs = if (drm.rs > 0) " · RS${drm.rs}" else ""
            // ROOT locale keeps a dot as decimal mark. %.0f rounds the SNR to whole dB.
            val snr = String.format(Locale.ROOT, " · %.0f dB", drm.snr)
            val fort = if (total > 0)
                "\nSegmente ${drm.segRx} / $total" +
                    (if (drm.framesBad > 0) " · ${drm.framesBad} gestört" else "")
                else ""
            liveTxt.text = "RX $who · EasyPal\nModus $mode · ${qam}-QAM$rs$snr$fort"
            liveTxt.setTextColor(0xFF3EE08A.toInt())
            // Segment progress in tenths of a percent, for example 12 of 48 segments gives 12 ×
            // 1000 / 48 = 250. A total of 0 avoids dividing by zero.
            liveBar.progress = if (total > 0) drm.segRx * 1000 / total else 0
            return
        }
        // Restores the image view that the segment-only branch hid.
        liveImg.visibility = VISIBLE
        // Outside the gallery, or with no bitmap, the box is hidden, but only the gallery places
        // it in the layout anyway.
        liveBox.visibility = if (bmp != null && page == Page.GALLERY) VISIBLE else GONE
        if (bmp == null) return
        // The tag remembers which bitmap is set. For the same object, which is being filled in
        // live, invalidate() is enough to redraw the new lines.
        if (liveImg.tag !== bmp) { liveImg.setImageBitmap(bmp); liveImg.tag = bmp }
        else liveImg.invalidate()
        // Sending has priority over receiving, matching how `bmp` was chosen above.
        if (SstvSession.sending) {
            liveTxt.text = "TX ${SstvSession.sendMode} · " +
                "${(SstvSession.sendProgress * 100).toInt()} %"
            liveTxt.setTextColor(0xFFFF8A8A.toInt())
            liveBar.progress = (SstvSession.sendProgress * 1000).toInt()
        } else {
            liveTxt.text = "RX ${SstvSession.liveCall} · ${SstvSession.liveMode}"
            liveTxt.setTextColor(0xFF3EE08A.toInt())
            liveBar.progress = (SstvSession.liveProgress * 1000).toInt()
        }
    }

    // ─── Fokus / Navigation ────────────────────────────────────────────────
    fun moveSelection(d: Int) {
        // Without entries there is nothing to select, and coerceIn below would fail on an empty
        // range.
        if (entries.isEmpty()) return
        // Clamps at both ends without wrapping: with 5 entries, selected 4 plus 1 stays 4.
        selected = (selected + d).coerceIn(0, entries.size - 1)
        highlight(); ensureVisible()
    }

    /**
     * Tabs exist only in the gallery. On other pages the key is ignored.
     */
    fun toggleTab() { if (page == Page.GALLERY) setTab((tab + 1) % 3) }

    /**
     * A tab change drops marking mode and starts the selection at the top.
     */
    private fun setTab(t: Int) { tab = t; selected = 0; leaveSelect(); rebuild() }

    private fun leaveSelect() { selecting = false; marked.clear(); askBulk = false }

    /**
     * Runs the action of the selected entry. It does nothing if the index is out of range.
     */
    fun onOk() { entries.getOrNull(selected)?.action?.invoke() }

    /** false heisst: nicht behandelt. */
    fun onBack(): Boolean = when {
        // Back first leaves marking mode, then on a second press returns false so the host handles
        // it.
        page == Page.GALLERY && selecting -> { leaveSelect(); rebuild(); true }
        page == Page.GALLERY -> false
        // Beim Verlassen bleibt der Stand als Entwurf erhalten.
        page == Page.COMPOSE -> {
            // The compose state is saved as a draft before leaving. keepDraft itself skips empty
            // or template sessions.
            keepDraft(); page = Page.GALLERY; selected = 0; rebuild(); true
        }
        else -> { page = Page.GALLERY; selected = 0; rebuild(); true }
    }

    // ─── Entwurf ───────────────────────────────────────────────────────────
    private var easyPal: DrmTxProfile? = null

    /** Aktuellen Stand als Entwurf oder als Vorlage speichern. */
    private fun keepDraft(template: Boolean = false) {
        // Nothing worth keeping: no image, no recipient, no text and no open draft.
        if (source == null && to.isBlank() && extra.isBlank() && draftId == null) return
        // An opened template is only saved again explicitly. Leaving it does not create a draft
        // copy.
        if (!template && tplId != null) return   // geoeffnete Vorlage nicht als Entwurf ablegen
        val lay = layoutState.copy()
        // Vorlagen bekommen immer eine neue Id.
        val id = if (template) SstvSession.newDraftId() else (draftId ?: SstvSession.newDraftId())
        // The mode name holds the DRM profile name when one is active, so openDraft can restore
        // the digital path from it.
        val draft = SstvDraft(id, System.currentTimeMillis(), to, rst, extra, lay,
            modeName = easyPal?.name ?: mode.name,
            burnText = burnText,
            alreadyHasText = alreadyHasText,
            template = template)
        // A rendering failure yields null, and the draft is still saved with its source image.
        val fin = runCatching { SstvCompose.render(source, mode, lines(), layoutState) }.getOrNull()
        SstvSession.saveDraft(draft, source, fin)
        // After a normal save the next compose starts with a fresh id. A template save leaves
        // draftId alone.
        if (!template) draftId = null
        host?.toast("SSTV", if (template) "Als Vorlage gespeichert"
                            else "Als Entwurf gespeichert", true)
    }

    /** Bild in Arbeit. */
    private var source: Bitmap? = null
    /**
     * Always set by openCompose before the compose page is built. refreshPreview, its only reader
     * outside compose actions, returns unless the page is COMPOSE.
     */
    private lateinit var mode: SstvMode
    private var to = ""
    /**
     * Default report. It is only burnt into the image when there is a recipient and showRst is on.
     */
    private var rst = "595"
    private var extra = ""
    private var burnText = true
    /** Das Bild traegt schon Text (erneut gesendetes Bild ohne Original). */
    private var alreadyHasText = false
    /**
     * Shared with EditCanvas, which writes offsets, zoom and text position into it, and read by
     * SstvCompose for rendering and the text rectangle.
     */
    private val layoutState = SstvLayout()
    /**
     * Preview surface for the compose page. Its edits call refreshPreview through onChanged.
     */
    private val canvas = EditCanvas(ctx)

    init {
        canvas.onChanged = { refreshPreview() }
    }

    /**
     * Called by the host with a picked or captured image. A new image never carries old text, so
     * text burning is turned back on.
     */
    fun setSource(b: Bitmap) {
        source = b
        // Neues Bild, also wieder mit Text.
        alreadyHasText = false
        burnText = true
        // Der Schalter fuer neuen Text im Bild faellt weg.
        if (page == Page.COMPOSE) rebuild()
        // Zoom and pan belonged to the old image and are reset.
        layoutState.zoom = 1f; layoutState.ox = 0f; layoutState.oy = 0f
        if (page == Page.COMPOSE) refreshPreview()
    }

    // ─── Aufbauen ──────────────────────────────────────────────────────────
    private fun rebuild() {
        // Recording the revision here keeps update() from rebuilding again for the same state.
        lastRev = SstvSession.rev
        // Clearing `entries` with the views keeps the navigation list in step with what is on
        // screen.
        topBox.removeAllViews(); list.removeAllViews(); entries.clear()
        when (page) {
            Page.GALLERY -> buildGallery()
            Page.DETAIL -> buildDetail()
            Page.COMPOSE -> buildCompose()
        }
        // Keeps the selection valid after the list shrinks. With no entries it becomes 0.
        selected = selected.coerceIn(0, (entries.size - 1).coerceAtLeast(0))
        highlight()
    }

    /**
     * Adds a full-width button to `list` and registers it for key navigation. The returned view
     * lets callers relabel it later.
     */
    private fun addButton(text: String, color: Int, action: () -> Unit): TextView {
        val t = Theme.tv(context, text, 13, color, true, Gravity.CENTER).apply {
            // The "btn" tag lets highlight give buttons a visible frame when they are not
            // selected.
            setPadding(Theme.px(6), Theme.px(7), Theme.px(6), Theme.px(7)); tag = "btn"
            setOnClickListener { selectAndRun(this, action) }
        }
        list.addView(t, Theme.lp(Theme.MATCH, Theme.WRAP).apply { bottomMargin = Theme.px(4) })
        entries.add(Entry(t, action)); return t
    }

    private fun selectAndRun(v: View, action: () -> Unit) {
        // A tap moves the key selection to the tapped view before its action runs, so both input
        // paths agree.
        selected = entries.indexOfFirst { it.view === v }.coerceAtLeast(0)
        highlight(); action()
    }

    /**
     * Repaints every entry. Marked tiles get a green frame, the key selection (never shown on
     * touch devices) gets a blue one, and buttons get a plain frame.
     */
    private fun highlight() {
        entries.forEachIndexed { i, e ->
            val cur = i == selected && !Theme.isTouch()
            // Tiles are tagged "item:<id>". Stripping the prefix gives the id to look up in
            // `marked`. Buttons fail the lookup.
            val marked = selecting && (e.view.tag as? String)?.removePrefix("item:")
                ?.let { it in marked } == true
            e.view.background = when {
                marked -> Theme.rounded(if (cur) 0xFF12324A.toInt() else 0xFF0A1015.toInt(),
                    0xFF3EE08A.toInt(), 6, Theme.px(2))
                cur -> Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 6)
                // Schaltflaechen als solche erkennbar.
                else -> if (e.view.tag == "btn") Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 6) else null
            }
        }
    }

    /**
     * Scrolls the list so the selected entry is fully visible, with a small margin.
     */
    private fun ensureVisible() {
        val e = entries.getOrNull(selected) ?: return
        val v = e.view
        // Posted so the measurement runs after layout, when `top` and `height` are valid.
        scroll.post {
            var top = 0
            var p: View? = v
            // Adds up the offsets of the parents up to `list`, because tiles sit inside row
            // layouts.
            while (p != null && p != list) { top += p.top; p = p.parent as? View }
            // The visible band in list coordinates: from scrollY for one view height.
            val vis = scroll.scrollY..(scroll.scrollY + scroll.height)
            if (top < vis.first) scroll.scrollTo(0, (top - Theme.px(4)).coerceAtLeast(0))
            else if (top + v.height > vis.last) scroll.scrollTo(0, top + v.height - scroll.height + Theme.px(4))
        }
    }

    /**
     * A non-selectable note line in the list.
     */
    private fun hint(t: String, color: Int = 0xFF8FA9B6.toInt()) {
        list.addView(Theme.tv(context, t, 11, color).apply { setPadding(Theme.px(2), 0, Theme.px(2), Theme.px(4)) },
            Theme.lp(Theme.MATCH, Theme.WRAP))
    }

    // ─── Galerie ───────────────────────────────────────────────────────────
    private fun buildGallery() {
        (liveBox.parent as? ViewGroup)?.removeView(liveBox)
        // Removed from any old parent first, since a view may have only one parent.
        topBox.addView(liveBox, Theme.lp(Theme.MATCH, Theme.WRAP))
        // Returns after the live box is placed, so it stays attached even without a host.
        val h = host ?: return

        // Shows which server is active, when one is.
        if (SstvSession.serverActive.isNotEmpty())
            hint("📡 ${SstvSession.serverActive}", 0xFF3EE08A.toInt())

        addButton("Bild senden", 0xFF3EE08A.toInt()) { openCompose(null) }

        // On a TG, only the other talkgroups are offered. Off a TG, every one is offered along
        // with the note that receiving still works.
        if (h.onTg()) {
            SstvSession.TGS.forEach { tg ->
                if (tg != h.currentTg()) addButton("Zur TG $tg wechseln", 0xFF8FD0F8.toInt()) { h.goToTg(tg) }
            }
        } else {
            SstvSession.TGS.forEach { tg -> addButton("Zur TG $tg", 0xFFFFC21E.toInt()) { h.goToTg(tg) } }
            hint("Senden nur auf der TG. Bilder kommen auch so an.")
        }

        // The label shows the sound state, and the tap flips the session flag and rebuilds.
        addButton("SSTV-Ton: ${onOff(!SstvSession.muted)}",
            if (SstvSession.muted) 0xFFFF8A8A.toInt() else 0xFFE2ECF0.toInt()) {
            SstvSession.muted = !SstvSession.muted; rebuild()
        }

        // Kopie unter Sperre, die Liste wird von anderen Threads veraendert.
        val items = synchronized(SstvSession.items) { SstvSession.items.toList() }
        // Drafts are reloaded before the tab counts so the draft count matches the session.
        SstvSession.loadDrafts()
        // Everything except kind "tx" counts as received.
        val rxCount = items.count { it.kind != "tx" }

        // A tab button. The active tab gets a green label and a blue frame.
        fun tabView(label: String, t: Int): TextView =
            Theme.tv(context, label, 12,
                if (tab == t) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(), true, Gravity.CENTER).apply {
                setPadding(0, Theme.px(4), 0, Theme.px(4))
                background = Theme.rounded(if (tab == t) 0xFF12324A.toInt() else 0xFF0A1015.toInt(),
                    if (tab == t) 0xFF3F8FC8.toInt() else 0xFF223040.toInt(), 5)
                setOnClickListener { setTab(t) }
            }

        val tabs = Theme.row(context)
        tabs.addView(tabView("RX (${rxCount})", 0),
            Theme.lp(0, Theme.WRAP, 1f).apply { rightMargin = Theme.px(3) })
        tabs.addView(tabView("TX (${items.size - rxCount})", 1),
            Theme.lp(0, Theme.WRAP, 1f).apply { rightMargin = Theme.px(3) })
        tabs.addView(tabView("Entw. (${SstvSession.drafts.size})", 2), Theme.lp(0, Theme.WRAP, 1f))
        list.addView(tabs, Theme.lp(Theme.MATCH, Theme.WRAP).apply { bottomMargin = Theme.px(4) })

        // The draft tab has its own grid and no marking mode.
        if (tab == 2) { buildDrafts(); return }

        // Nur die gewaehlte Spalte.
        val shown = items.filter { (it.kind == "tx") == (tab == 1) }
        // tabIds is taken before the 60-item cap, so bulk marking covers the whole tab.
        tabIds = shown.map { it.id }
        // Markierungen nur fuer Eintraege dieses Tabs behalten.
        marked.retainAll(tabIds.toSet())
        // Only the first 60 items get tiles.
        val visible = shown.take(60)

        // Returns before the marking buttons, so an empty tab has no select mode.
        if (visible.isEmpty()) {
            hint(if (tab == 1) "Noch nichts gesendet" else "Noch nichts empfangen")
            return
        }

        // Tiles re-register their labels below.
        markLabels.clear()
        // Outside marking mode the bulk buttons are cleared so refreshMarks does not touch old
        // views.
        if (!selecting) {
            btnAll = null; btnSave = null; btnDel = null
            addButton("Auswählen …", 0xFF8FD0F8.toInt()) { selecting = true; marked.clear(); askBulk = false; rebuild() }
        } else {
            // Label set by refreshMarks. When everything is marked it clears the marks, otherwise
            // it marks every id in the tab.
            btnAll = addButton("", 0xFFE2ECF0.toInt()) {
                if (marked.size == tabIds.size) marked.clear() else marked.addAll(tabIds)
                askBulk = false; refreshMarks()
            }
            // Selects from the full session list by marked id, under the same lock as the other
            // readers.
            btnSave = addButton("", 0xFF8FD0F8.toInt()) {
                val sel = synchronized(SstvSession.items) {
                    SstvSession.items.filter { it.id in marked }
                }
                host?.saveImages(sel) { leaveSelect(); rebuild() }
            }
            // With nothing marked it does nothing. The first tap asks for confirmation and the
            // second deletes every marked id.
            btnDel = addButton("", 0xFFFF8A8A.toInt()) {
                if (marked.isEmpty()) return@addButton
                if (askBulk) { SstvSession.delete(marked.toSet()); leaveSelect(); selected = 0; rebuild() }
                else { askBulk = true; refreshMarks() }
            }
            addButton("Fertig", 0xFF8FA9B6.toInt()) { leaveSelect(); rebuild() }
            refreshMarks()
        }

        // Touch screens fit three tiles per row, key devices two.
        val per = if (Theme.isTouch()) 3 else 2
        var row: LinearLayout? = null
        visible.forEachIndexed { i, it ->
            if (i % per == 0) { row = Theme.row(context); list.addView(row, Theme.lp(Theme.MATCH, Theme.WRAP)) }
            // A new row starts every `per` tiles, so `row` is set before the first tile.
            val cell = cell(it)

            row!!.addView(cell, Theme.lp(0, Theme.WRAP, 1f).apply {
                setMargins(Theme.px(1), Theme.px(1), Theme.px(1), Theme.px(3))
            })
            // The tag lets highlight find the id for this tile's marked frame.
            cell.tag = "item:${it.id}"
            // In marking mode a tap toggles the mark, otherwise it opens the detail page.
            val act: () -> Unit = {
                if (selecting) {
                    // remove returns false when the id was not marked, and then it is added.
                    if (!marked.remove(it.id)) marked.add(it.id)
                    askBulk = false; refreshMarks()
                } else openDetail(it)
            }
            cell.setOnClickListener { selectAndRun(cell, act) }
            entries.add(Entry(cell, act))
        }
        // The call during the buttons ran before any tile existed. This one adds check marks and
        // frames to the new tiles. Afterwards the last row is padded with empty cells so its tiles
        // keep the same width as full rows.
        if (selecting) refreshMarks()
        (visible.size % per).let { r ->
            if (r != 0) repeat(per - r) { row!!.addView(View(context), Theme.lp(0, Theme.px(1), 1f)) }
        }
    }

    /**
     * Updates the bulk button labels, colours, tile check marks and frames in place, without a
     * rebuild.
     */
    private fun refreshMarks() {
        val n = marked.size
        // With 5 ids and 5 marked it offers "Keine markieren", otherwise "Alle markieren (5)". An
        // empty tab never offers the former.
        btnAll?.text = if (n == tabIds.size && n > 0) "Keine markieren" else "Alle markieren (${tabIds.size})"
        btnSave?.text = "Markierte sichern ($n)"
        // The label shows whether the next tap confirms.
        btnDel?.text = if (askBulk) "Wirklich $n löschen?" else "Markierte löschen ($n)"
        btnSave?.setTextColor(if (n > 0) 0xFF8FD0F8.toInt() else 0xFF8FA9B6.toInt())
        btnDel?.setTextColor(if (n > 0) 0xFFFF8A8A.toInt() else 0xFF8FA9B6.toInt())
        // Haken vor den Rufzeichen der markierten Kacheln.
        markLabels.forEach { (id, pair) ->
            pair.first.text = (if (id in marked) "✓ " else "") + pair.second
        }
        // Rahmen der markierten Kacheln direkt anpassen.
        highlight()
    }

    /** Vorlagen zuerst, dann Entwuerfe. */
    private fun buildDrafts() {
        // Templates come first, then drafts, each keeping session order.
        val ordered = SstvSession.drafts.filter { it.template } +
            SstvSession.drafts.filter { !it.template }
        if (ordered.isEmpty()) {
            hint("Keine Entwürfe. Wer „Bild senden“ ohne zu senden verlässt, behält das Bild hier.")
            return
        }
        val per = if (Theme.isTouch()) 3 else 2
        var row: LinearLayout? = null
        ordered.forEachIndexed { i, d ->
            if (i % per == 0) { row = Theme.row(context); list.addView(row, Theme.lp(Theme.MATCH, Theme.WRAP)) }
            // A draft tile: thumbnail, a marker with the recipient (or CQ), and the save time.
            val cell = Theme.col(context).apply {
                setPadding(Theme.px(2), Theme.px(2), Theme.px(2), Theme.px(2))
            }
            cell.addView(ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(0xFF0A1015.toInt())
                // A missing or unreadable thumbnail leaves the image empty instead of failing the
                // build.
                setImageBitmap(runCatching {
                    BitmapFactory.decodeFile(SstvSession.draftThumb(d).path)
                }.getOrNull())
            }, Theme.lp(Theme.MATCH, Theme.px(if (Theme.isTouch()) 56 else 72)))
            cell.addView(Theme.tv(context,
                (if (d.template) "📌 " else "✎ ") + (d.to.uppercase().ifEmpty { "CQ" }),
                11, 0xFFDFE8EC.toInt(), true).apply { maxLines = 1 }, Theme.lp(Theme.MATCH, Theme.WRAP))
            cell.addView(Theme.tv(context, stamp.format(Date(d.ts)), 9, 0xFF8FA9B6.toInt())
                .apply { maxLines = 1 }, Theme.lp(Theme.MATCH, Theme.WRAP))
            row!!.addView(cell, Theme.lp(0, Theme.WRAP, 1f).apply {
                setMargins(Theme.px(1), Theme.px(1), Theme.px(1), Theme.px(3))
            })
            // Opening a draft or template moves to compose with its saved state.
            val act: () -> Unit = { openDraft(d) }
            cell.setOnClickListener { selectAndRun(cell, act) }
            entries.add(Entry(cell, act))
        }
        (ordered.size % per).let { r -> if (r != 0) repeat(per - r) { row!!.addView(View(context), Theme.lp(0, Theme.px(1), 1f)) } }
    }

    /**
     * openCompose(null) first resets the compose state and builds once. The draft values then
     * overwrite it and the page is built again.
     */
    private fun openDraft(d: SstvDraft) {
        openCompose(null)
        // A template gets no draftId, so sending does not delete it. It is tracked in tplId
        // instead.
        draftId = if (d.template) null else d.id   // Vorlage verschwindet nicht durch Senden
        tplId = if (d.template) d.id else null
        to = d.to; rst = d.rst; extra = d.extra
        layoutState.zoom = d.layout.zoom; layoutState.ox = d.layout.ox; layoutState.oy = d.layout.oy
        layoutState.textMode = d.layout.textMode; layoutState.tx = d.layout.tx; layoutState.ty = d.layout.ty
        layoutState.color = d.layout.color; layoutState.fit = d.layout.fit; layoutState.font = d.layout.font
        // Text-im-Bild gehoert zum Entwurf.
        burnText = d.burnText; alreadyHasText = d.alreadyHasText
        // Ist der Modusname ein EasyPal-Profil, kommt der Entwurf als EasyPal zurueck.
        val ep = SstvSession.easyPal(d.modeName)
        easyPal = ep
        // A DRM profile decides the canvas mode. Otherwise the stored name is used, and if no mode
        // matches, the mode from openCompose stays.
        mode = ep?.let { SstvModes.named(it.canvas) } ?: SstvModes.named(d.modeName) ?: mode
        // The saved source image. Without one, compose runs with no picture.
        source = runCatching { BitmapFactory.decodeFile(SstvSession.draftSource(d).path) }.getOrNull()
        rebuild()
    }

    /**
     * A gallery tile: half-resolution thumbnail, call with an arrow for sent items, timestamp, and
     * TG when known.
     */
    private fun cell(it: SstvItem): View = Theme.col(context).apply {
        setPadding(Theme.px(2), Theme.px(2), Theme.px(2), Theme.px(2))
        addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFF0A1015.toInt())
            // Vorschau in halber Aufloesung dekodieren.
            val opt = android.graphics.BitmapFactory.Options().apply { inSampleSize = 2 }
            // inSampleSize 2 decodes at half width and height, a quarter of the pixels. A decode
            // failure leaves the tile empty.
            setImageBitmap(runCatching {
                android.graphics.BitmapFactory.decodeFile(SstvSession.thumbFile(it).path, opt)
            }.getOrNull())
        }, Theme.lp(Theme.MATCH, Theme.px(if (Theme.isTouch()) 56 else 72)))
        val label = (if (it.kind == "tx") "→ " else "") + it.call
        val name = Theme.tv(context, label, 11, 0xFFDFE8EC.toInt(), true).apply { maxLines = 1 }
        addView(name, Theme.lp(Theme.MATCH, Theme.WRAP))
        // Saves the view and its base text so refreshMarks can add "✓ " in front.
        markLabels[it.id] = name to label
        // Partial receptions get a scissors mark after the time.
        addView(Theme.tv(context, stamp.format(Date(it.ts)) + (if (it.partial) " ✂" else ""), 9, 0xFF8FA9B6.toInt())
            .apply { maxLines = 1 }, Theme.lp(Theme.MATCH, Theme.WRAP))
        // The TG line appears only for a positive TG. One fixed TG is shown grey, every other in
        // amber.
        if (it.tg > 0) addView(Theme.tv(context, "TG ${it.tg}", 9,
            if (it.tg == SstvSession.TG) 0xFF8FA9B6.toInt() else 0xFFFFC21E.toInt()).apply { maxLines = 1 },
            Theme.lp(Theme.MATCH, Theme.WRAP))
    }

    // ─── Detail ────────────────────────────────────────────────────────────
    private fun openDetail(it: SstvItem) { open = it; askDelete = false; page = Page.DETAIL; selected = 0; rebuild() }

    /**
     * Builds the detail page. A missing or deleted item falls back to the gallery.
     */
    private fun buildDetail() {
        val it = open ?: run { page = Page.GALLERY; rebuild(); return }
        // Aktuellen Stand des Eintrags aus der Liste holen.
        val item = synchronized(SstvSession.items) { SstvSession.items.firstOrNull { x -> x.id == it.id } }
        if (item == null) { page = Page.GALLERY; rebuild(); return }
        val h = host ?: return

        topBox.addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(0xFF0A1015.toInt())
            val f = SstvSession.imageFile(item)
            // Uses the full image when its file exists, otherwise the thumbnail.
            setImageBitmap(BitmapFactory.decodeFile(if (f.exists()) f.path else SstvSession.thumbFile(item).path))
        }, Theme.lp(Theme.MATCH, Theme.px(if (Theme.isTouch()) 170 else 120)))

        topBox.addView(Theme.tv(context, "${item.call} · ${item.mode}", 13, 0xFFDFE8EC.toInt(), true)
            .apply { maxLines = 1 }, Theme.lp(Theme.MATCH, Theme.WRAP))
        topBox.addView(Theme.tv(context, "${stamp.format(Date(item.ts))}" +
            (if (item.tg > 0) " · TG ${item.tg}" else "") + (if (item.partial) " · unvollständig" else ""),
            11, 0xFF8FA9B6.toInt()), Theme.lp(Theme.MATCH, Theme.WRAP))

        // Sent items can be reused and received ones answered. Both open compose seeded from this
        // item.
        addButton(if (item.kind == "tx") "Nochmal verwenden" else "Antworten", 0xFF3EE08A.toInt()) {
            openCompose(item)
        }

        // Only for items that hold just a preview. The session requests the full image, and the
        // next revision bump rebuilds this page.
        if (item.previewOnly) {
            addButton("Original laden", 0xFF8FD0F8.toInt()) { SstvSession.loadOriginal(item) }
        }
        addButton("In Galerie sichern", 0xFF8FD0F8.toInt()) {
            h.saveImages(listOf(item)) {}
        }
        if (Theme.isTouch()) {
            addButton("Teilen", 0xFF8FD0F8.toInt()) {
                h.share(item)
            }
        }
        // First tap asks, second deletes and returns to the gallery.
        addButton(if (askDelete) "Wirklich löschen?" else "Löschen", 0xFFFF8A8A.toInt()) {
            if (askDelete) { SstvSession.delete(item); page = Page.GALLERY; selected = 0; rebuild() }
            else { askDelete = true; rebuild() }
        }
        // Same path as the back key, which returns to the gallery.
        addButton("Zurück", 0xFF8FA9B6.toInt()) { onBack() }
    }

    /** Neues Bild zusammenstellen, optional ausgehend von einem vorhandenen Eintrag. */
    private fun openCompose(item: SstvItem?) {
        // The last mode name is either a DRM profile or an SSTV mode. A profile wins, and an
        // unknown name falls back to the first SSTV mode.
        val ep = SstvSession.easyPal(SstvSession.lastMode)
        easyPal = ep
        mode = if (ep != null) SstvModes.named(ep.canvas) ?: SstvModes.all[0]
               else SstvModes.named(SstvSession.lastMode) ?: SstvModes.all[0]
        // Layout starts centred and unzoomed with text on top, while colour, fit and font come
        // from the session so the last choice carries over.
        layoutState.zoom = 1f; layoutState.ox = 0f; layoutState.oy = 0f; layoutState.textMode = 0
        layoutState.color = SstvSession.textColor; layoutState.fit = SstvSession.fitImage
        layoutState.font = SstvSession.textFont
        to = ""; extra = ""; source = null; alreadyHasText = false; burnText = true
        draftId = null; tplId = null
        // Seeding from an item has three cases: own item with saved original, own item without it,
        // or received item.
        if (item != null) {
            val f = SstvSession.imageFile(item)
            val thumb = (if (f.exists()) f else SstvSession.thumbFile(item)).path
            when {
                // Eigenes Bild mit gesichertem Original: das Original erneut verwenden.
                item.kind == "tx" && SstvSession.sourceFile(item).exists() -> {
                    // The saved original is sent again without old text, so a new text can be
                    // burnt in.
                    source = BitmapFactory.decodeFile(SstvSession.sourceFile(item).path)
                }
                // Ohne Original: gesendetes Bild samt eingebranntem Text.
                item.kind == "tx" -> {
                    // Only the sent image exists and it already carries text, so burning is off by
                    // default and the source is not sent as an original.
                    alreadyHasText = true; burnText = false
                    source = BitmapFactory.decodeFile(thumb)
                }
                else -> { to = SstvSession.baseCall(item.call); source = BitmapFactory.decodeFile(thumb) }
            }
        }
        // Compose is built once here. openDraft builds again with its own values.
        page = Page.COMPOSE; selected = 0; rebuild()
    }

    // ─── Zusammenstellen ───────────────────────────────────────────────────
    /** Das eigene Rufzeichen, ersatzweise das des Hosts. */
    private fun shownCall(): String =
        SstvSession.ownCall.trim().ifEmpty { host?.myCall() ?: "" }

    /**
     * Text for on and off states in labels.
     */
    private fun onOff(b: Boolean) = if (b) "an" else "aus"
    /**
     * textMode 0 top, 1 bottom, anything else free, where 2 is set by dragging.
     */
    private fun lageText() = when (layoutState.textMode) {
        0 -> "oben"; 1 -> "unten"; else -> "frei"
    }

    /**
     * Used for both the CW ID and the waterfall ID.
     */
    private fun cwText(): String = shownCall().uppercase()

    /** Die Textzeilen aus dem, was im Bild stehen soll. */
    private fun lines(): List<String> {
        // With burning off nothing is drawn. For example, to "dx" with showCall and showRst on
        // gives "DX DE <own call>", "RSV 595", then any extra text. With no recipient it gives "CQ
        // DE <own call>" and no report.
        if (!burnText) return emptyList()
        val me = shownCall()
        val to = to.trim().uppercase()
        val out = ArrayList<String>(2)
        if (SstvSession.showCall) {
            out.add(if (to.isEmpty()) "CQ DE $me" else "$to DE $me")
        } else if (to.isNotEmpty()) {
            out.add(to)
        }
        if (to.isNotEmpty() && SstvSession.showRst && rst.isNotEmpty()) out.add("RSV $rst")
        if (extra.isNotEmpty()) out.add(extra)
        return out
    }

    /**
     * Builds the compose page. The canvas goes into topBox, and every setting is a button in
     * `list` whose action changes state, rebuilds and re-renders the preview.
     */
    private fun buildCompose() {
        val h = host ?: return
        topBox.addView(canvas, Theme.lp(Theme.MATCH, Theme.px(if (Theme.isTouch()) 160 else 96)))
        if (Theme.isTouch()) hint(
            if (source == null) "Text mit dem Finger verschieben"
            else "Text/Bild ziehen · zwei Finger = Zoom")

        // When sending is blocked the reason is shown, and off a TG the TG switch buttons are
        // added right below it.
        h.blockReason()?.let { hint(it, 0xFFF0B429.toInt())
            if (!h.onTg()) SstvSession.TGS.forEach { tg ->
                addButton("Zur TG $tg", 0xFFFFC21E.toInt()) { h.goToTg(tg) }
            }
        }

        addButton("Foto wählen", 0xFF8FD0F8.toInt()) { h.pickImage() }
        if (h.hasCamera()) addButton("Foto aufnehmen", 0xFF8FD0F8.toInt()) { h.takePhoto() }

        addButton("An: ${if (to.isEmpty()) "CQ" else to}", 0xFFE2ECF0.toInt()) {
            // After editing, the selection goes back to the top so it points to an existing entry.
            h.edit("Empfänger", to, false) { to = it.trim(); selected = 0; rebuild() }
        }

        // Ohne Empfaenger steht kein Rapport im Bild.
        val hasTo = to.isNotBlank() && SstvSession.showRst
        // The report can only be edited when it would appear in the image, that is with a
        // recipient and showRst on. Otherwise a tap explains why.
        addButton("RSV: $rst", if (hasTo) 0xFFE2ECF0.toInt() else 0xFF8FA9B6.toInt()) {
            if (hasTo) h.edit("Rapport", rst, false) { rst = it; selected = 0; rebuild() }
            else h.toast("SSTV", "Rapport erst mit einem Empfänger", false)
        }
        addButton("Text: ${if (extra.isEmpty()) "–" else extra}", 0xFFE2ECF0.toInt()) {
            h.edit("Zusatztext", extra, false) { extra = it; selected = 0; rebuild() }
        }
        addButton("Lage: ${lageText()}", 0xFFE2ECF0.toInt()) {
            // Touch hat eine dritte Stufe: frei.
            layoutState.textMode = (layoutState.textMode + 1) % (if (Theme.isTouch()) 3 else 2)
            rebuild(); refreshPreview()
        }
        // Snapshot of the active DRM profile. It picks the mode label and the ID button variant
        // below.
        val epMode = easyPal
        addButton("Modus: ${epMode?.name ?: "${mode.name} · ${mode.seconds.toInt()} s"}", 0xFFE2ECF0.toInt()) {
            h.pickMode { m, ep ->
                easyPal = ep
                // With a profile the canvas mode comes from it, and if that name is unknown the
                // picked SSTV mode is used.
                mode = if (ep != null) SstvModes.named(ep.canvas) ?: m else m
                rebuild(); refreshPreview()
            }
        }

        // Only colours the button. send() checks both conditions again.
        val sending = h.blockReason() == null && !SstvSession.sending
        addButton("SENDEN", if (sending) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt()) { send() }

        // Nur wenn das Bild schon Text traegt.
        if (alreadyHasText) addButton("Neuer Text im Bild: ${onOff(burnText)}", 0xFFE2ECF0.toInt()) {
            burnText = !burnText
            rebuild(); refreshPreview()
        }

        addButton("Mein Rufzeichen: ${shownCall()}", 0xFFE2ECF0.toInt()) {
            h.edit("Rufzeichen", shownCall(), false) {
                // Stored in the session. shownCall prefers it over the host's call.
                SstvSession.ownCall = it.trim(); selected = 0; rebuild()
            }
        }

        addButton("Rufzeichen im Bild: ${onOff(SstvSession.showCall)}", 0xFFE2ECF0.toInt()) {
            SstvSession.showCall = !SstvSession.showCall; rebuild(); refreshPreview()
        }
        addButton("Rapport im Bild: ${onOff(SstvSession.showRst)}", 0xFFE2ECF0.toInt()) {
            SstvSession.showRst = !SstvSession.showRst; rebuild(); refreshPreview()
        }

        // Auswahl wird in der Sitzung gemerkt.
        addButton("Textfarbe: ${SstvCompose.colors.getOrElse(layoutState.color) { SstvCompose.colors[0] }.name}", 0xFFE2ECF0.toInt()) {
            // Wraps to 0 after the last colour and stores it in the session so the next compose
            // starts with it. The label falls back to the first colour for an out-of-range index.
            layoutState.color = (layoutState.color + 1) % SstvCompose.colors.size
            SstvSession.textColor = layoutState.color
            rebuild(); refreshPreview()
        }

        // Fit mode changes the frame, so zoom and pan are reset.
        if (source != null) addButton("Format: ${if (layoutState.fit) "schwarze Ränder" else "füllen"}", 0xFFE2ECF0.toInt()) {
            layoutState.fit = !layoutState.fit
            SstvSession.fitImage = layoutState.fit
            layoutState.zoom = 1f; layoutState.ox = 0f; layoutState.oy = 0f
            rebuild(); refreshPreview()
        }

        addButton("Schrift: ${SstvCompose.fonts.getOrElse(layoutState.font) { SstvCompose.fonts[0] }.name}", 0xFFE2ECF0.toInt()) {
            // Same wrap-around and session storage as the colour button.
            layoutState.font = (layoutState.font + 1) % SstvCompose.fonts.size
            SstvSession.textFont = layoutState.font
            rebuild(); refreshPreview()
        }

        // SSTV sends a CW ID at the end, while the digital path marks the waterfall instead.
        if (epMode == null) {
            addButton("CW-Kennung am Ende: ${if (SstvSession.cwId) cwText() else "aus"}", 0xFFE2ECF0.toInt()) {
                SstvSession.cwId = !SstvSession.cwId; rebuild()
            }
        } else {
            // EasyPal: Kennung im Wasserfall statt CW.
            addButton("Wasserfall-Kennung: ${if (SstvSession.wfId) "JaYSSTV … ${cwText()}" else "aus"}", 0xFFE2ECF0.toInt()) {
                SstvSession.wfId = !SstvSession.wfId; rebuild()
            }
            hint("Digitales SSTV: kommt fehlerfrei an oder gar nicht. " +
                 "Empfang mit JaYTrX, EasyPal oder QSSTV. RS schützt gegen Paketverlust.")
        }
        // Only with an image, since a template without a picture is not offered.
        if (source != null) addButton("Als Vorlage speichern", 0xFF8FD0F8.toInt()) { keepDraft(true) }
        // An opened template can be deleted here. It is never deleted by sending.
        tplId?.let { tid ->
            addButton("Vorlage löschen", 0xFFFF8A8A.toInt()) {
                SstvSession.deleteDraft(tid)
                tplId = null; page = Page.GALLERY; selected = 0; rebuild()
            }
        }
        // An opened draft can be discarded. Otherwise sending deletes it.
        draftId?.let { did ->
            addButton("Entwurf löschen", 0xFFFF8A8A.toInt()) {
                SstvSession.deleteDraft(did)
                draftId = null; page = Page.GALLERY; selected = 0; rebuild()
            }
        }
        addButton("Zurück", 0xFF8FA9B6.toInt()) { onBack() }
        // Draws the canvas once the page is in place.
        refreshPreview()
    }

    /**
     * Renders the image as it would be sent and gives the canvas the text rectangle in 0..1 image
     * fractions for the drag frame.
     */
    private fun refreshPreview() {
        if (page != Page.COMPOSE) return
        val bmp = SstvCompose.render(source, mode, lines(), layoutState)
        canvas.show(bmp, SstvCompose.textRect(mode, lines(), layoutState))
    }

    /**
     * Sends the composed image over SSTV or the DRM profile, then discards the open draft and
     * returns to the gallery.
     */
    private fun send() {
        val h = host ?: return
        h.blockReason()?.let { h.toast("SSTV", it, false); return }
        // Sending has no queue. A second start during sending is ignored.
        if (SstvSession.sending) return
        val preview = SstvCompose.render(source, mode, lines(), layoutState)

        // The recipient, or else the own call from the host when no recipient is set.
        val call = to.trim().uppercase().ifEmpty { h.myCall() }

        val profile = easyPal
        // The digital path sends the preview plus, when usable, the untouched source.
        if (profile != null) {
            h.sendEasyPal(preview,
                // Bild mit schon eingebranntem Text nicht als Original mitschicken.
                source = if (alreadyHasText) null else source,
                call = call, profile = profile,
                waterfall = if (SstvSession.wfId) cwText() else null)
            // The draft is done once handed off. A template is not affected because only draftId
            // is deleted.
            draftId?.let { SstvSession.deleteDraft(it) }; draftId = null
            page = Page.GALLERY; selected = 0; rebuild(); return
        }

        // The SSTV path needs the raw RGB of the rendered preview.
        val rgb = SstvCompose.rgbOf(preview)
        h.send(rgb, preview,
            // Bild mit schon eingebranntem Text nicht als Original mitschicken.
            source = if (alreadyHasText) null else source,
            mode = mode, call = call,
            cw = if (SstvSession.cwId) cwText() else null)
        // Gesendeter Entwurf ist erledigt.
        draftId?.let { SstvSession.deleteDraft(it) }; draftId = null
        page = Page.GALLERY; selected = 0; rebuild()
    }

    /**
     * Loads a picked or captured image for setSource.
     */
    companion object {
        /** Bild laden, auf hoechstens 1600 px Kantenlaenge verkleinern und nach EXIF drehen. */
        fun loadScaled(ctx: Context, uri: Uri): Bitmap? = runCatching {
            val cr = ctx.contentResolver
            // The first pass reads only the size, without pixel memory.
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opt) }
            var sample = 1
            val longest = kotlin.math.max(opt.outWidth, opt.outHeight)
            // Doubles the sample size until the long side fits. 4000 px gives 2 (2000, too big)
            // then 4 (1000), so the decode is about 1000 px long.
            while (longest / sample > 1600) sample *= 2
            // A second stream is needed because the first was used up by the size pass. Any null
            // or exception makes the whole function return null.
            var bmp = cr.openInputStream(uri)!!.use { stream ->
                BitmapFactory.decodeStream(stream, null,
                    BitmapFactory.Options().apply { inSampleSize = sample })
            }!!
            // Ausrichtung laut EXIF beruecksichtigen.
            val rot = if (Build.VERSION.SDK_INT >= 24) {
                // A third stream for the EXIF tag. On older SDKs the rotation is skipped and the
                // image stays as stored.
                val o = cr.openInputStream(uri)!!.use { ExifInterface(it)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL) }
                when (o) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            } else 0
            if (rot != 0) {
                val m = Matrix().apply { postRotate(rot.toFloat()) }
                // Rotates into a new bitmap with filtering. Width and height swap for 90 and 270.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            }
            bmp
        }.getOrNull()
    }

    // ─── Vorschau + Bearbeiten mit dem Finger ──────────────────────────────
    private inner class EditCanvas(ctx: Context) : View(ctx) {
        /**
         * The last rendered image. It is set only through show().
         */
        private var bmp: Bitmap? = null
        /**
         * Text area as fractions of the image (0..1). A zero width means no text, which disables
         * the frame and text dragging.
         */
        private var text = RectF()
        /**
         * Screen rectangle of the drawn image from the last onDraw. Touch maps through it.
         */
        private val dst = RectF()
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val dash = Paint().apply {
            style = Paint.Style.STROKE; color = 0xB0FFFFFF.toInt(); strokeWidth = 1f
            pathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0f)
        }
        /**
         * Called after each touch change to layoutState. The outer view re-renders the preview
         * through it.
         */
        var onChanged: () -> Unit = {}
        init { setBackgroundColor(0xFF0A1015.toInt()) }

        fun show(b: Bitmap, textRatio: RectF) { bmp = b; text = textRatio; invalidate() }

        override fun onDraw(canvas: Canvas) {
            val b = bmp ?: return
            // Fits the image inside while keeping its aspect: a 300×96 view with a 320×256 image
            // gives s = min(0.9375, 0.375) = 0.375, so 120×96 centred at x 90..210.
            val s = minOf(width.toFloat() / b.width, height.toFloat() / b.height)
            val w = b.width * s; val h = b.height * s
            dst.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
            canvas.drawBitmap(b, null, dst, paint)
            // The dashed frame shows only on touch devices, where text can be dragged.
            if (Theme.isTouch() && text.width() > 0f) {
                canvas.drawRect(dst.left + text.left * w, dst.top + text.top * h,
                    dst.left + text.right * w, dst.top + text.bottom * h, dash)
            }
        }

        /**
         * Values captured at gesture start. baseA and baseB hold either the text corner or the
         * image offset, depending on `what`.
         */
        private var downX = 0f; private var downY = 0f
        private var baseA = 0f ; private var baseB = 0f
        private var pinch0 = 1f; private var zoom0 = 1f
        private var what = 0   // 1 Text, 2 Bild, 3 Zoom

        /**
         * Touch only. Drags move text or image, and a two-finger pinch zooms. All values are
         * stored in layoutState as fractions of the image.
         */
        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (!Theme.isTouch()) return false
            // Before the first draw there is no image rectangle to map into.
            if (dst.width() <= 0f) return false
            // Die umgebende ScrollView darf die Geste nicht abfangen.
            parent?.requestDisallowInterceptTouchEvent(true)
            // Touch point as a fraction of the image, which can be outside 0..1.
            val fx = (e.x - dst.left) / dst.width()
            val fy = (e.y - dst.top) / dst.height()
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y
                    // The text box counts as hit with 4% of image size extra on every side, so
                    // small text stays easy to grab.
                    val onText = text.width() > 0f &&
                        fx in (text.left - 0.04f)..(text.right + 0.04f) &&
                        fy in (text.top - 0.04f)..(text.bottom + 0.04f)
                    // Text wins over the image. Without a source image only text can be moved.
                    what = when {
                        onText -> { baseA = text.left; baseB = text.top; 1 }
                        source != null -> { baseA = layoutState.ox; baseB = layoutState.oy; 2 }
                        else -> 0
                    }
                }
                // A second finger on an image switches to zoom, saving finger distance and zoom as
                // the baseline.
                MotionEvent.ACTION_POINTER_DOWN -> if (source != null && e.pointerCount == 2) {
                    what = 3; pinch0 = dist(e); zoom0 = layoutState.zoom
                }
                MotionEvent.ACTION_MOVE -> {
                    // Movement since the first finger went down, in image fractions, so a drag
                    // across the whole image changes the value by 1.
                    val dx = (e.x - downX) / dst.width()
                    val dy = (e.y - downY) / dst.height()
                    when (what) {
                        1 -> { 
                            // Dragging text switches placement to free so the renderer uses tx and
                            // ty.
                            layoutState.textMode = 2
                            // Clamped so the box stays inside the image. A box wider than the
                            // image pins it to 0.
                            layoutState.tx = (baseA + dx).coerceIn(0f, (1f - text.width()).coerceAtLeast(0f))
                            layoutState.ty = (baseB + dy).coerceIn(0f, (1f - text.height()).coerceAtLeast(0f))
                            onChanged()
                        }
                        // The image offset is not clamped here.
                        2 -> { layoutState.ox = baseA + dx; layoutState.oy = baseB + dy; onChanged() }
                        3 -> if (e.pointerCount >= 2) {
                            // Zoom scales by the change in finger distance: baseline 100 px, now
                            // 150 px, zoom0 2 gives 3, kept within 1..6.
                            layoutState.zoom = (zoom0 * dist(e) / pinch0).coerceIn(1f, 6f)
                            onChanged()
                        }
                    }
                }
                // Lifting one finger ends the gesture. The remaining finger does nothing until a
                // new down.
                MotionEvent.ACTION_POINTER_UP -> what = 0
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> what = 0
            }
            // Consumes every event so the gesture stays with the canvas.
            return true
        }

        /**
         * Distance between the first two pointers, never below 1, so the zoom division above
         * cannot divide by zero.
         */
        private fun dist(e: MotionEvent): Float {
            val x = e.getX(0) - e.getX(1); val y = e.getY(0) - e.getY(1)
            return kotlin.math.sqrt((x * x + y * y).toDouble()).toFloat().coerceAtLeast(1f)
        }
    }
}
