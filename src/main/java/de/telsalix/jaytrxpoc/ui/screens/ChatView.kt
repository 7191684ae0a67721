/*
 * Shows one chat conversation, or a list for choosing a conversation, inside a single vertical
 * LinearLayout. Theme.isTouch() decides at construction whether it builds the D-pad layout or the
 * touch layout with a conversation bar, an input row and a navigation bar. The host calls setData
 * to rebuild the rows from a message list. showPicker and refreshPicker replace those rows with
 * the picker list, and setData is ignored while the picker is open. All modes share `selected`: it
 * is a picker row, a message index, or one of the negative targets -1 compose, -2 switch and -3
 * clear. restyle paints that selection, and moveSelection and onOk move and act on it. Image
 * thumbnails are decoded on worker threads, kept in an LruCache and handed back to the UI thread
 * through post.
 */
package de.telsalix.jaytrxpoc.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Base64
import android.util.LruCache
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.telsalix.jaytrxpoc.data.CallNames
import de.telsalix.jaytrxpoc.data.ChatStore
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.widgets.Footer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Chat-Ansicht: eine Konversation am Stück mit Datums-Trennern, eigene
 * Nachrichten rechts, fremde links mit Callsign·Zeit als Kopf; Lesehäkchen
 * nur bei den eigenen. Konversation wählen per D-pad (Picker) oder per
 * Konversationsleiste. Touch bekommt zusätzlich ein Eingabefeld mit
 * Emoji-Zeile, eine Navigations-Leiste und klickbare Bilder/Links im Verlauf.
 */
class ChatView(ctx: Context) : LinearLayout(ctx) {

    val footer = Footer(ctx)

    /** Auswahlziel -1: Verfassen. */
    var onCompose: () -> Unit = {}

    /** Auswahlziel -3 bzw. 🗑: Verlauf leeren. */
    var onClear: () -> Unit = {}

    /** Langes Drücken (bzw. Tippen auf den aktiven Chip) in der Konversationsleiste. */
    var onConvoMenu: (String) -> Unit = {}

    /** Touch: vom Eingabefeld/Senden-Button. */
    var onSendText: (String) -> Unit = {}

    /** Touch: 📎-Button, Bild zum Senden wählen. */
    var onPickImage: () -> Unit = {}

    /** Nav-Leiste (Touch): Home / Fav. */
    var onBackMain: () -> Unit = {}
    var onFav: () -> Unit = {}

    /** Bild-Nachricht angetippt bzw. mit OK gewählt. */
    var onOpenImage: (ChatStore.Msg) -> Unit = {}
    /** Erster Link einer mit OK gewählten Nachricht. */
    var onOpenLink: (String) -> Unit = {}

    // Picker: null = aus; eine Liste = cyclebar: [ungelesene…, "group", rest…]
    private var picker: List<String>? = null

    // Auswahl: Index in msgs.
    // Sonderziele der Verlaufs-Auswahl: -1 Verfassen · -2 Wechsel · -3 leeren.
    private var msgs: List<ChatStore.Msg> = emptyList()
    /**
     * In picker mode this is a picker row index. Otherwise it is a msgs index or one of the
     * targets -1, -2 or -3. It starts at -1, so the compose target is chosen before any data
     * arrives.
     */
    private var selected = -1

    /** Folgt die Ansicht dem Ende des Verlaufs? Wird beim Scrollen und
     *  beim Verschieben der Auswahl neu bestimmt. */
    private var stickBottom = true

    // Anzeige
    private val titleTv = Theme.tv(ctx, "GRUPPE", 15, 0xFF3EE08A.toInt(), true)
    private val countTv = Theme.tv(ctx, "", 12, 0xFF8FA9B6.toInt(), true, Gravity.END)
    /**
     * writeTv, switchTv and clearTv are the selectable targets -1, -2 and -3 on the D-pad layout,
     * and restyle frames whichever is selected. In touch mode only clearTv is placed, as a tap
     * button in the header.
     */
    private val writeTv = Theme.tv(ctx, "✎ Schreiben", 13, 0xFF8FD0F8.toInt(), true)
    private val switchTv = Theme.tv(ctx, "↔ Konversation", 13, 0xFF8FA9B6.toInt())
    private val clearTv = Theme.tv(ctx, "🗑", 13, 0xFFFF8A8A.toInt(), true)

    /**
     * In picker mode it holds only picker rows, so a child index equals a picker index. In chat
     * mode date rows are mixed in between the bubbles, which is why bubbleViews is kept
     * separately.
     */
    private val rowsBox = Theme.col(ctx)
    private val scroll = ScrollView(ctx).apply {
        // Kinder bekommen keinen Fokus (und damit kein Fokus-Scrollen);
        // die gewählte Zeile wird bei Bedarf per ensureSelectedVisible eingeblendet.
        isVerticalScrollBarEnabled = true
        overScrollMode = View.OVER_SCROLL_NEVER
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /** Neue Nachrichten am Grund halten (jedes Rendern), aber die
     *  Scroll-Position eines alten Ansehens nicht klauen. */
    init {
        // The view sticks to the bottom when the visible bottom edge is within Theme.px(24) of the
        // content end. For example, with content height 2000, viewport 800 and scrollY 1180: 1980
        // >= 2000 - 24, so it sticks if px(24) is at least 20.
        scroll.setOnScrollChangeListener { _, _, y, _, _ ->
            stickBottom = y + scroll.height >= rowsBox.height - Theme.px(24)
        }
    }
    /**
     * Used only in touch mode, inside inputRow. restyle gives it a blue border while target -1 is
     * selected.
     */
    private val inputEt = EditText(ctx).apply {
        hint = "Nachricht…"
        setTextColor(0xFFEAF1F6.toInt())
        setHintTextColor(0xFF8FA9B6.toInt())
        background = Theme.rounded(0xFF0A1015.toInt(), 0xFF2A3F4A.toInt(), 8)
        setPadding(Theme.px(10), Theme.px(8), Theme.px(10), Theme.px(8))
        textSize = 15f
        setMaxLines(3)
    }
    /**
     * Starts hidden; the 😊 button toggles it. Opening the picker hides it again.
     */
    private val emojiRow = Theme.row(ctx).apply {
        visibility = GONE
    }
    /**
     * Rebuilt by buildConvos on every touch-mode setData. It is only added to the layout, wrapped
     * in convoScroll, in touch mode.
     */
    private val convoBox = Theme.row(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
    }
    private val convoScroll = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isFocusable = false
        isFocusableInTouchMode = false
        addView(convoBox)
    }

    /** Touch: [😊] [📎] [Nachricht…] [➤] */
    private val inputRow = Theme.row(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        visibility = GONE
    }

    // „👤+“-Chip der Konversationsleiste (Auswahlziel -2 im Touch-Modus)
    private var plusChip: TextView? = null
    /**
     * The text is trimmed and blank input is ignored, so "  hi " is sent as "hi". The field is
     * cleared before the callback runs.
     */
    private fun sendFromInput() {
        val t = inputEt.text.toString().trim()
        if (t.isEmpty()) return
        inputEt.setText("")
        onSendText(t)
    }

    /** Konversationsauswahl öffnen; Auswahl auf den ersten Eintrag. */
    fun showPicker(users: List<String>, online: Set<String>, unread: Set<String> = emptySet()) {
        // Set before buildPicker so that its restyle highlights the first row, which is the first
        // unread peer or, if none, the main-chat row.
        selected = 0
        buildPicker(users, online, unread)
    }

    /** Offenen Picker mit der neuen Nutzerliste neu aufbauen, ohne die
     *  Auswahl zurückzusetzen (nur in den gültigen Bereich begrenzt). */
    fun refreshPicker(users: List<String>, online: Set<String>,
                      unread: Set<String> = emptySet()) {
        // Does nothing when the picker is closed, so a user-list update cannot open it unasked.
        if (picker == null) return
        buildPicker(users, online, unread)
        // The picker always holds at least "group", so this range is never empty. For example, if
        // the list shrinks from 6 to 4 rows with selected at 5, the selection moves to 3.
        selected = selected.coerceIn(0, picker!!.size - 1)
        // Needed a second time because the restyle inside buildPicker ran with the index before it
        // was clamped.
        restyle()
    }

    private fun buildPicker(users: List<String>, online: Set<String>,
                            unread: Set<String>) {
        // Ungelesene vorn, dann der Main-Chat, dann der Rest
        // (jeweils in der Reihenfolge von users).
        val younger = users.filter { it in unread }
        // With users [A, B, C] and unread {C}, the picker becomes [C, group, A, B]. Names in
        // unread that are missing from users get no row.
        val older = users.filterNot { it in unread }
        picker = younger + "group" + older
        // The touch input is hidden while a conversation is being chosen.
        if (Theme.isTouch()) { inputRow.visibility = GONE; emojiRow.visibility = GONE }
        // Counts every online name, whether or not it appears in users.
        val onN = online.size
        titleTv.text = "KONVERSATION WÄHLEN"
        countTv.text = "$onN im Chat"
        countTv.setTextColor(if (onN > 0) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt())
        // Only the rows are cleared here. restyle ignores bubbleViews while the picker is set.
        rowsBox.removeAllViews()
        picker!!.forEachIndexed { i, u ->
            val isGrp = u == "group"
            // The group row always counts as online, so it is never dimmed.
            val isOn = isGrp || u in online
            val ungelesen = u in unread
            // ● markiert Ungelesenes
            val dot = if (ungelesen) "● " else ""
            val label = when {
                isGrp -> "$dot◆ Main-Chat"
                else -> "$dot✉ $u"
            }
            // Checked in order: unread or the group row is green, then an online peer is light,
            // and anything else is grey.
            val color = when {
                ungelesen || isGrp -> 0xFF3EE08A.toInt()
                isOn -> 0xFFDFE8EC.toInt()
                else -> 0xFF8FA9B6.toInt()
            }
            val tv = Theme.tv(context, label, 14, color, true).apply {
                setPadding(Theme.px(6), Theme.px(7), Theme.px(6), Theme.px(7))
                if (!isOn) alpha = 0.5f
                // In touch mode a tap picks the row directly; each listener captures its own index
                // i.
                if (Theme.isTouch()) { isClickable = true; setOnClickListener { pick(i) } }
            }
            val lp = Theme.lp(Theme.MATCH, Theme.WRAP)
            // The extra gap goes above the main-chat row only when unread rows come before it. In
            // the example [C, group, A, B] that is i == 1.
            if (younger.isNotEmpty() && i == younger.size) // Abstand: ungelesen ↕ Main-Chat
                lp.topMargin = Theme.px(10)
            rowsBox.addView(tv, lp)
        }
        restyle()
    }

    /** Verlauf ans Ende scrollen und dort halten. */
    fun scrollToBottom() { stickBottom = true; scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) } }

    fun inPicker() = picker != null

    /** true = Picker geschlossen (innerer Schritt zurück). */
    fun onBack(): Boolean { if (picker != null) { picker = null; return true }; return false }

    /**
     * The picker is cleared before the callback runs, so a setData call from onPickPeer is no
     * longer ignored. An index outside the list falls back to "group".
     */
    private fun pick(i: Int) {
        val list = picker ?: return; picker = null
        onPickPeer(list.getOrElse(i) { "group" })
    }
    /**
     * Receives "group" or a peer name, from picker rows and from the conversation chips.
     */
    var onPickPeer: (String) -> Unit = {}

    fun moveSelection(delta: Int) {
        // In the picker the selection wraps both ways. With 4 rows, selected 0 and delta -1: ((-1
        // % 4) + 4) % 4 = 3. The return inside let leaves moveSelection.
        picker?.let { list ->
            selected = ((selected + delta) % list.size + list.size) % list.size
            restyle(); ensureSelectedVisible(); return
        }
        // Shifting by 3 maps the targets -3..-1 onto 0..2, so one modulo wraps the whole cycle.
        val n = msgs.size + 3                    // Verlauf + Schreiben + Wechsel + leeren
        // With 5 messages n is 8. From -3 with delta -1: (-3 + 3 - 1 + 8) % 8 - 3 = 4, the last
        // message. From 4 with delta +1: (4 + 3 + 1 + 8) % 8 - 3 = -3. The order is -3, -2, -1, 0
        // up to the last message, then back to -3.
        selected = (selected + 3 + delta + n) % n - 3
        // Header targets and the last message keep following new messages. Choosing any older
        // message stops the automatic scroll to the end.
        stickBottom = selected < 0 || selected >= msgs.size - 1
        restyle()
        // The negative targets sit outside the scrolled list, so there is nothing to bring into
        // view.
        if (selected >= 0) ensureSelectedVisible()
    }

    /** OK im Verlauf: Aktion ausführen bzw. Bild/ersten Link der gewählten Nachricht öffnen. */
    fun onOk() {
        // In the picker, OK picks the highlighted row.
        picker?.let { pick(selected); return }
        when (selected) {
            -1 -> onCompose()
            -2 -> onSwitch()
            -3 -> onClear()
            else -> {
                // An index that no longer matches a message does nothing.
                val m = msgs.getOrNull(selected) ?: return
                // An image message opens the image. A text message opens its first link, or does
                // nothing if it has none.
                if (m.image.isNotBlank()) { onOpenImage(m); return }
                firstLink(m.text)?.let(onOpenLink)
            }
        }
    }

    /** Erster Link im Nachrichtentext; ohne Schema mit https:// ergänzt. */
    private fun firstLink(text: String): String? {
        val mt = Patterns.WEB_URL.matcher(text)
        if (!mt.find()) return null
        val url = mt.group()
        return if (url.startsWith("http", true)) url else "https://$url"
    }

    /**
     * Rebuilds every row on each call. online < 0 hides the counter.
     */
    fun setData(
        peerLabel: String, isGroup: Boolean, list: List<ChatStore.Msg>,
        online: Int, switchUnread: Boolean = false,
        convos: List<String> = emptyList(), unread: Set<String> = emptySet()
    ) {
        // Ignored while the picker is open, so callers can keep pushing updates without closing
        // it.
        if (picker != null) return
        if (Theme.isTouch()) {
            inputRow.visibility = VISIBLE
            // The group chat is keyed "group", the same key the picker and the chips use.
            val active = if (isGroup) "group" else peerLabel
            buildConvos(active, convos, unread)
        }
        titleTv.text = if (Theme.isTouch()) "💬 CHAT"
                       else (if (isGroup) "MAIN-CHAT" else peerLabel)
        titleTv.setTextColor(if (Theme.isTouch()) 0xFF7FC4F5.toInt() else 0xFF3EE08A.toInt())
        inputEt.hint = if (isGroup) "an die Gruppe …" else "an $peerLabel …"
        // online < 0: keine Anzeige
        countTv.text = if (online >= 0) "● $online online" else ""
        // The counter is grey for zero and for negative values.
        countTv.setTextColor(if (online > 0) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt())
        switchTv.apply {
            text = if (switchUnread) "● ↔ Konversation" else "↔ Konversation"
            setTextColor(if (switchUnread) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt())
        }

        msgs = list
        // If the list shrank below the selection, it moves to the last message. An empty list
        // gives -1, the compose target.
        if (selected >= msgs.size) selected = msgs.size - 1
        // A selected clear target (-3) falls back to -1 on every rebuild. A selected -2 is kept.
        if (selected < -2) selected = -1
        rowsBox.removeAllViews()
        // Cleared in step with rowsBox, so bubbleViews[i] is always the row for msgs[i].
        bubbleViews.clear()
        if (msgs.isEmpty()) {
            rowsBox.addView(Theme.tv(context, "noch keine Nachrichten", 11, 0xFF8FA9B6.toInt()).apply {
                setPadding(0, Theme.px(6), 0, 0)
            })
        } else {
            // dayKey never returns -1, so the first message always gets a date row.
            var lastDay = -1L
            msgs.forEachIndexed { i, m ->
                val day = dayKey(m.at)
                // A separator is added whenever a message's day differs from the day of the
                // message before it in the list.
                if (day != lastDay) { rowsBox.addView(dateRow(m.at)); lastDay = day }
                val v = bubble(m, i)
                bubbleViews.add(v)
                rowsBox.addView(v)
            }
        }
        restyle()
        // Posted so the new rows are measured before fullScroll runs.
        if (stickBottom) scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
        else if (selected >= 0) ensureSelectedVisible()
    }

    // ── Bild-Thumbnails ─────────────────────────────────────────────────
    private val thumbs = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Sizes are counted in bytes, so the cache holds about 8 MiB of bitmaps.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * Synchronized because worker threads remove keys while the UI thread adds them.
     */
    private val thumbBusy = Collections.synchronizedSet(HashSet<String>())
    // Neueste ImageView je Schlüssel, die auf ihr Thumbnail wartet (nur UI-Thread).
    private val thumbWait = HashMap<String, ImageView>()
    /** Thumbnail im Hintergrund dekodieren (verkleinert) und cachen;
     *  pro Schlüssel läuft höchstens ein Dekodier-Thread. */
    private fun thumb(m: ChatStore.Msg, iv: ImageView) {
        // The cache key is the message id. Without an id, the full Base64 data of the image is
        // used.
        val key = m.msgId.ifBlank { m.image }
        // A cache hit sets the bitmap at once and starts no thread.
        thumbs.get(key)?.let { iv.setImageBitmap(it); return }
        // Replaces any earlier view waiting for the same key, so only the most recent one receives
        // the result.
        thumbWait[key] = iv
        // add returns false while a decode for this key is running. The view just registered still
        // gets that decode's result.
        if (!thumbBusy.add(key)) return
        val b64 = m.image
        // Targets twice the displayed width of Theme.px(150).
        val wantPx = Theme.px(150) * 2
        thread(isDaemon = true, name = "chat-thumb") {
            val bmp = runCatching {
                // Flag 0 means Base64.DEFAULT. Invalid input throws, and runCatching turns that
                // into null.
                val bytes = Base64.decode(b64, 0)
                // The bounds-only pass reads the dimensions without allocating pixels.
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
                var ss = 1
                // The sample size doubles until the sampled width is at most 2 × wantPx. If wantPx
                // is 600 and the width is 4000: 4000 > 1200, then 2000 > 1200, then 1000, so ss is
                // 4. If the bounds could not be read, outWidth is -1 and ss stays 1.
                while (o.outWidth / ss > wantPx * 2) ss *= 2
                BitmapFactory.decodeByteArray(bytes,
                    0, bytes.size,
                    BitmapFactory.Options().apply {
                        inSampleSize = ss
                        // RGB_565 uses two bytes per pixel and has no alpha.
                        inPreferredConfig = Bitmap.Config.RGB_565
                    })
            }.getOrNull()
            // Cleared on success and on failure. A failed key has no cache entry, so a later
            // render tries again.
            thumbBusy.remove(key)
            // The decode runs on a worker thread, so the bitmap is handed to the latest waiting
            // view through post to set it on the UI thread.
            if (bmp != null) thumbs.put(key, bmp)
            // Runs on the UI thread. The waiting entry is removed even when decoding failed.
            post { thumbWait.remove(key)?.let { v -> if (bmp != null) v.setImageBitmap(bmp) } }
        }
    }

    // ── Tagestrenner ──────────────────────────────────────────────────────
    private fun dayKey(at: Long): Long {
        // Day of year is at most 366, so year × 1000 + day is unique per day; day 45 of year Y
        // gives Y*1000+45. It uses the default time zone.
        val c = Calendar.getInstance().apply { timeInMillis = at }
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR)
    }
    private fun dateRow(at: Long): View {
        val now = System.currentTimeMillis()
        val label = when (dayKey(at)) {
            dayKey(now) -> "Heute"
            // "Gestern" is found by going back 86,400,000 ms from now.
            dayKey(now - 86_400_000L) -> "Gestern"
            else -> SimpleDateFormat("EE, dd.MM.", Locale.GERMAN)
                .format(Date(at))
        }
        // Any other day is shown as a short German weekday plus day and month.
        val pill = Theme.tv(context, label, 9, 0xFF8FA9B6.toInt(), true, Gravity.CENTER).apply {
            background = Theme.rounded(0xFF060809.toInt(), 0xFF223040.toInt(), 8)
            setPadding(Theme.px(8), Theme.px(2), Theme.px(8), Theme.px(2))
        }
        // Zentrierte Zeile mit der Datums-Pille
        return Theme.row(context).apply {
            gravity = Gravity.CENTER
            setPadding(0, Theme.px(5), 0, Theme.px(3))
            addView(pill)
        }
    }

    // ── Rendering ───────────────────────────────────────────────────────────
    private fun restyle() {
        // Ziel-Buttons farblich je nach Auswahl
        styleAction(clearTv, selected == -3)
        // In touch mode target -2 is the 👤+ chip and -1 is the input field. Otherwise they are
        // switchTv and writeTv.
        if (Theme.isTouch()) {
            // 👤+-Chip hervorheben, wenn Ziel -2 gewählt ist
            plusChip?.apply {
                background = Theme.rounded(
                    if (selected == -2) 0xFF12324A.toInt() else 0xFF0A1015.toInt(),
                    if (selected == -2) 0xFF3F8FC8.toInt() else 0xFF223040.toInt(), 8)
            }
            // gewähltes Eingabefeld (Ziel -1) bekommt den blauen Auswahl-Rand
            inputEt.background = Theme.rounded(0xFF0A1015.toInt(),
                if (selected == -1) 0xFF3F8FC8.toInt() else 0xFF2A3F4A.toInt(), 8)
        } else {
            styleAction(switchTv, selected == -2)
            styleAction(writeTv, selected == -1)
        }
        // Auswahl-Balken: im Picker die Zeilen, sonst die Nachrichten-Bubbles
        val rows = if (picker != null)
                       (0 until rowsBox.childCount).mapNotNull { rowsBox.getChildAt(it) }
                   else bubbleViews
        // A negative selection matches no row, so only a header target is framed.
        rows.forEachIndexed { i, row ->
            row.background = if (i == selected)
                Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 5) else null
        }
    }

    private fun styleAction(v: View, on: Boolean) {
        // Padding is set in both states, so toggling the selection never changes the view's size.
        v.background = if (on) Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 6) else null
        v.setPadding(Theme.px(6), Theme.px(3), Theme.px(6), Theme.px(3))
    }

    /**
     * Filled only by setData, one entry per msgs element and in the same order.
     */
    private val bubbleViews = ArrayList<View>()   // je Nachricht, für die Auswahl-Färbung

    private fun ensureSelectedVisible() {
        // Picker rows are the only children of rowsBox, so `selected` indexes them directly.
        val v = (if (picker != null) rowsBox.getChildAt(selected) else bubbleViews.getOrNull(selected))
            ?: return
        // Posted so the view's position reflects the latest layout. Height 0 means the scroll view
        // is not measured yet.
        scroll.post {
            if (scroll.height == 0) return@post
            val top = scroll.scrollY
            val bot = top + scroll.height
            when {
                // The rows are children of rowsBox, the scroll's direct child, so their top and
                // bottom are in scrollY coordinates. It scrolls only as far as needed, plus a 6 px
                // margin.
                v.top < top -> scroll.scrollTo(0, (v.top - Theme.px(6)).coerceAtLeast(0))
                v.bottom > bot -> scroll.scrollTo(0, (v.bottom - scroll.height + Theme.px(6)))
            }
        }
    }

    /** Konversationsleiste (Touch): Gruppe zuerst, dann die Konversationen,
     *  dann die aktuelle, falls sie noch fehlt; Ungelesene mit ●. Langes
     *  Drücken auf einen Peer-Chip ruft onConvoMenu. Ganz rechts der
     *  „👤+“-Chip für den Wechsel. */
    private fun buildConvos(cur: String, convos: List<String>, unread: Set<String>) {
        convoBox.removeAllViews()
        val order = LinkedHashSet<String>().apply {
            // LinkedHashSet keeps the first position of each entry and drops repeats. cur "B" with
            // convos [A, B] gives group, A, B. A new cur "C" is appended last. When cur is "group"
            // it is already there.
            add("group"); addAll(convos); add(cur)
        }
        fun chip(label: String, active: Boolean, dot: Boolean,
                 longTap: (() -> Unit)? = null, tap: () -> Unit): TextView {
            val txt = if (dot) "$label ●" else label
            val f = Theme.tv(context, txt, 12,
                if (active) 0xFF060809.toInt() else 0xFFE2ECF0.toInt(), true,
                Gravity.CENTER).apply {
                background = Theme.rounded(
                    if (active) 0xFF7FC4F5.toInt() else 0xFF0A1015.toInt(),
                    0xFF223040.toInt(), 8)
                setPadding(Theme.px(9), Theme.px(5), Theme.px(9), Theme.px(5))
                // The green unread colour applies only to inactive chips; an active chip keeps its
                // dark text.
                if (dot && !active) setTextColor(0xFF3EE08A.toInt()) // ● grün = ungelesen
                isClickable = true
                setOnClickListener { tap() }
                if (longTap != null)
                    // Returning true consumes the long press, so a click does not also fire.
                    setOnLongClickListener { longTap(); true }
            }
            convoBox.addView(f, Theme.lp(Theme.WRAP,
                Theme.WRAP).apply { marginEnd = Theme.px(5) })
            return f
        }
        order.forEach { id ->
            when (id) {
                "group" -> chip("Gruppe", id == cur, false) { onPickPeer(id) }
                else    -> chip(id, id == cur, id in unread,
                            { onConvoMenu(id) },                    // longPress = Menü
                            { if (id == cur) onConvoMenu(id) else onPickPeer(id) })
            }
        }
        // Kept so restyle can frame it for target -2. The chip is recreated on every rebuild.
        plusChip = chip("👤+", false, false) { onSwitch() }
        // Called so the fresh chips reflect the current selection.
        restyle()
    }
    /**
     * Fired for target -2 on OK and by the 👤+ chip.
     */
    var onSwitch: () -> Unit = {}

    private fun bubble(m: ChatStore.Msg, index: Int): View {
        val row = Theme.col(context).apply { setPadding(0, Theme.px(3), 0, Theme.px(3)) }
        val b = Theme.col(context).apply {
            background = Theme.rounded(
                if (m.mine) 0xFF12324A.toInt() else 0xFF0A1015.toInt(),
                if (m.mine) 0xFF3F8FC8.toInt() else 0xFF223040.toInt(), 10)
            setPadding(Theme.px(8), Theme.px(5), Theme.px(8), Theme.px(5))
        }
        // Touch layout gets the separate builder, which receives the outer row and the bubble
        // column already made here.
        if (Theme.isTouch()) return bubbleTouch(m, index, row, b)

        // Only the first 5 characters of the time are shown. For example "14:05:33" read by 3
        // people becomes "14:05 ✓✓ 3".
        if (m.mine) {
            // Eigene: Zeit + Status (⏳ ausstehend · ✓ · ✓✓ gelesen, ggf. mit Leserzahl)
            val ack = m.time.take(5) + " " +
                if (m.pending) "⏳" else if (m.read)
                    (if (m.readCount > 1) "✓✓ ${m.readCount}" else "✓✓") else "✓"
            val meta = Theme.tv(context, ack, 9,
                if (m.read) 0xFF8FD0F8.toInt() else 0xFF8FA9B6.toInt(), m.read, Gravity.END).apply {
                maxLines = 1; setSingleLine(true)
            }
            b.addView(meta, Theme.lp(Theme.WRAP,
                Theme.WRAP).apply {
                gravity = Gravity.END
            })
        } else {
            b.addView(Theme.tv(context, "${m.from} · ${m.time.take(5)}", 10, 0xFFDFE8EC.toInt(), true),
                Theme.lp(Theme.WRAP, Theme.WRAP))
        }
        // An image message shows its thumbnail instead of any text.
        if (m.image.isNotBlank()) {
            val iv = ImageView(context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_START
                if (Theme.isTouch()) {
                    isClickable = true
                    setOnClickListener { onOpenImage(m) }
                }
            }
            b.addView(iv, Theme.lp(Theme.px(150), Theme.WRAP))
            thumb(m, iv)
        } else {
            b.addView(Theme.tv(context, m.text, 13, 0xFFE2ECF0.toInt()).apply {
                setLinkTextColor(0xFF8FD0F8.toInt()); Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
                // klickbare Links brauchen eine Movement Method (Touch)
                if (Theme.isTouch()) movementMethod = LinkMovementMethod.getInstance()
                }, Theme.lp(Theme.WRAP, Theme.WRAP))
        }
        row.addView(b, Theme.lp(Theme.WRAP,
            Theme.WRAP).apply {
            gravity = if (m.mine) Gravity.END else Gravity.START
        })
        // Applied here so a rebuilt row is highlighted before restyle runs.
        if (index == selected)
            row.background = Theme.rounded(
                0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 5)
        return row
    }

    /** Touch-Variante: Absenderzeile bei fremden Nachrichten, Bubble mit
     *  Abstand zur Gegenseite, Zeit/Status darunter. */
    private fun bubbleTouch(m: ChatStore.Msg, index: Int,
                            wrap: LinearLayout, col: LinearLayout): View {
        // fremd: Callsign, dahinter (falls bekannt) der Vorname; eigen: kein Header
        if (!m.mine) col.addView(Theme.row(context).apply {
            addView(Theme.tv(context, m.from, 10, 0xFFCFE8F5.toInt(), true))
            CallNames.firstName(m.from)?.let {
                addView(Theme.tv(context, "  $it", 10, 0xFF8FA9B6.toInt()))
            }
        }, Theme.lp(Theme.WRAP,
            Theme.WRAP))

        // As in bubble: an image replaces the text. Here it is always tappable.
        if (m.image.isNotBlank()) {          // Bild-Bubble angetippt → groß
            val iv = ImageView(context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_START
                isClickable = true
                setOnClickListener { onOpenImage(m) }
            }
            col.addView(iv, Theme.lp(Theme.px(150), Theme.WRAP)
                .apply { topMargin = Theme.px(2) })
            thumb(m, iv)
        } else {
            col.addView(Theme.tv(context, m.text, 13, 0xFFE2ECF0.toInt()).apply {
                setLinkTextColor(0xFF8FD0F8.toInt()); Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
                movementMethod = LinkMovementMethod.getInstance()   // Links tippen
                // Touch text can be selected as well as tapped for links.
                setTextIsSelectable(true)
            }, Theme.lp(Theme.WRAP, Theme.WRAP)
                .apply { topMargin = Theme.px(1) })
        }

        // Zeit, bei eigenen mit Status: ⏳ ausstehend · ✓ · ✓✓ gelesen · ✓✓ N Leser.
        val sig = m.time.take(5) + when {
            // Other people's messages show the time only, with no status.
            !m.mine   -> ""
            m.pending -> " ⏳"
            m.read    -> if (m.readCount > 1) " ✓✓ ${m.readCount}" else " ✓✓"
            else      -> " ✓"
        }
        val sigColor = if (m.read) 0xFF8FD0F8.toInt() else 0xFF8FA9B6.toInt()
        col.addView(Theme.tv(context, sig, 9, sigColor,
            m.read, if (m.mine) Gravity.END else Gravity.START).apply {
            maxLines = 1; setSingleLine(true)
        }, Theme.lp(Theme.WRAP,
            Theme.WRAP).apply {
            gravity = if (m.mine) Gravity.END else Gravity.START
            topMargin = Theme.px(2)
        })
        // „gelesen <Call> <Uhrzeit>“ bzw. bei mehreren Lesern „zuletzt …“.
        if (m.mine && m.read && m.readBy.isNotBlank()) {
            // With several readers, readBy and readTime are shown after "zuletzt".
            col.addView(Theme.tv(context,
                (if (m.readCount > 1) "zuletzt " else "gelesen ") +
                m.readBy + " " + m.readTime.take(5), 8, 0xFF8FA9B6.toInt(),
                gravity = Gravity.END), Theme.lp(Theme.WRAP,
                Theme.WRAP).apply { gravity = Gravity.END })
        }
        wrap.addView(col, Theme.lp(Theme.WRAP,
            Theme.WRAP).apply {
            gravity = if (m.mine) Gravity.END else Gravity.START
            // A 40 px margin on the opposite side keeps bubbles from spanning the full width.
            if (m.mine) marginStart = Theme.px(40) else marginEnd = Theme.px(40)
        })
        // Highlights the row at build time, the same as in bubble.
        if (index == selected)
            wrap.background = Theme.rounded(0xFF12324A.toInt(), 0xFF3F8FC8.toInt(), 5)
        return wrap
    }

    // Knopf der Navigations-Leiste (Touch)
    private fun navBtn(context: Context, txt: String,
                               onTap: () -> Unit) =
        Theme.tv(context, txt, 14, 0xFF8FD0F8.toInt(), true, Gravity.CENTER).apply {
            // Used only for the two buttons of the touch navigation bar.
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF2A3F4A.toInt(), 8)
            setPadding(Theme.px(10), Theme.px(9), Theme.px(10), Theme.px(9))
            isClickable = true
            setOnClickListener { onTap() }
        }

    /**
     * Declared last, so every view property above already exists. The touch or D-pad structure
     * chosen here stays fixed for this instance.
     */
    init {
        orientation = VERTICAL
        setPadding(Theme.px(12), Theme.px(9), Theme.px(12), Theme.px(9))
        setBackgroundColor(0xFF060809.toInt())

        val head = Theme.row(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The title takes the free width, which pushes the counter, and in touch mode the 🗑,
            // to the right.
            addView(titleTv, Theme.lp(0,
                Theme.WRAP, 1f))
            addView(countTv, Theme.lp(Theme.WRAP,
                Theme.WRAP))
        }
        addView(head, Theme.lp(Theme.MATCH,
            Theme.WRAP))
        // A 1 px divider under the header.
        addView(View(context).apply { setBackgroundColor(0xFF223040.toInt()) },
            Theme.lp(Theme.MATCH, Theme.px(1))
                .apply { topMargin = Theme.px(6) })

        // Touch: 🗑 in der Kopfzeile, darunter die Konversationsleiste.
        // Sonst: Wechsel · Schreiben · 🗑 als Auswahlziele.
        if (Theme.isTouch()) {
            // In touch mode 🗑 calls onClear directly instead of being a selectable target.
            clearTv.apply { isClickable = true; setOnClickListener { onClear() } }
            head.addView(clearTv, Theme.lp(Theme.WRAP,
                Theme.WRAP).apply { marginStart = Theme.px(10) })
            addView(convoScroll, Theme.lp(Theme.MATCH,
                Theme.WRAP).apply { topMargin = Theme.px(6) })
        } else {
            // On the D-pad layout these three labels are only highlighted by restyle; onOk
            // triggers them.
            addView(Theme.row(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Theme.px(2), Theme.px(5), 0, Theme.px(5))
                addView(switchTv, Theme.lp(0,
                    Theme.WRAP, 1f))
                addView(writeTv, Theme.lp(Theme.WRAP,
                    Theme.WRAP))
                addView(clearTv, Theme.lp(Theme.WRAP,
                    Theme.WRAP).apply { marginStart = Theme.px(10) })
            }, Theme.lp(Theme.MATCH,
                Theme.WRAP))
        }

        scroll.addView(rowsBox, Theme.lp(Theme.MATCH, Theme.WRAP))
        // With height 0 and weight 1, the message area fills all height left after the other rows.
        addView(Theme.col(context).apply {
            background = Theme.rounded(0xFF0A1015.toInt(), 0xFF223040.toInt(), 8)
            setPadding(Theme.px(9), Theme.px(7), Theme.px(9), Theme.px(7))
            addView(scroll, Theme.lp(Theme.MATCH, 0, 1f))
        }, Theme.lp(Theme.MATCH, 0, 1f)
            .apply { topMargin = Theme.px(6) })

        // Touch: Emoji-Zeile + [😊][📎][Feld][➤] darunter.
        if (Theme.isTouch()) {
            for (emo in listOf("😀", "😂", "👍", "👌", "🙏", "😉", "😎", "❤️",
                               "🎉", "📻", "73", "😢")) {
                emojiRow.addView(Theme.tv(context, emo, 18,
                    0xFFE2ECF0.toInt(), gravity = Gravity.CENTER).apply {
                    setPadding(Theme.px(4), Theme.px(3), Theme.px(4), Theme.px(3))
                    isClickable = true
                    // Appends at the end of the field's text, not at the cursor.
                    setOnClickListener { inputEt.append(emo) }
                }, Theme.lp(0, Theme.WRAP, 1f))
            }
            addView(emojiRow, Theme.lp(Theme.MATCH,
                Theme.WRAP).apply { topMargin = Theme.px(4) })

            val emojiBtn = Theme.tv(context, "😊", 18, 0xFFCFE8F5.toInt(),
                gravity = Gravity.CENTER).apply {
                isClickable = true
                setOnClickListener {
                    // Toggles the emoji row.
                    emojiRow.visibility =
                        if (emojiRow.visibility == VISIBLE) GONE else VISIBLE
                }
            }
            val attachBtn = Theme.tv(context, "📎", 18, 0xFFCFE8F5.toInt(),
                gravity = Gravity.CENTER).apply {
                isClickable = true; setOnClickListener { onPickImage() }
            }
            val sendBtn = Theme.tv(context, "➤", 20, 0xFF3EE08A.toInt(), true,
                Gravity.CENTER).apply {
                isClickable = true; setOnClickListener { sendFromInput() }
            }
            inputRow.addView(emojiBtn, Theme.lp(Theme.px(34), Theme.WRAP))
            inputRow.addView(attachBtn, Theme.lp(Theme.px(34), Theme.WRAP))
            inputRow.addView(inputEt, Theme.lp(0, Theme.WRAP, 1f))
            inputRow.addView(sendBtn, Theme.lp(Theme.px(38), Theme.WRAP))
            // Shown from the start; buildPicker hides it and setData shows it again.
            inputRow.visibility = VISIBLE
            addView(inputRow, Theme.lp(Theme.MATCH,
                Theme.WRAP).apply { topMargin = Theme.px(6) })
        }
        // Navigations-Leiste (Touch)
        if (Theme.isTouch()) {
            // Both buttons get weight 1, so they split the width equally.
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(navBtn(context, "🏠  Home") { onBackMain() },
                    Theme.lp(0, Theme.WRAP, 1f))
                addView(navBtn(context, "★  Fav") { onFav() },
                    Theme.lp(0, Theme.WRAP, 1f)
                        .apply { leftMargin = Theme.px(6) })
            }, Theme.lp(Theme.MATCH,
                Theme.WRAP).apply { topMargin = Theme.px(6) })
        }
        // The footer is added last and sits at the bottom in both layouts.
        addView(footer, Theme.lp(Theme.MATCH,
            Theme.WRAP).apply { topMargin = Theme.px(6) })
    }
}
