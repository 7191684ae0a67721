/*
 * Holds all SSTV state of the app in one singleton: a history of received, server-fetched and sent
 * images kept on disk, drafts, preferences, and live receive and send status. Audio from feed runs
 * on rxExec through an SstvDecoder and a DrmReceiver. Finished EasyPal files are posted to the
 * main handler, checked for duplicates, and saved by store, which writes files on ioExec and then
 * updates items, the index and listeners on the main thread. Server images come in through MQTT or
 * syncFromServer and are downloaded only when needsServerCopy finds no matching local item. init
 * must run before anything that uses app, dir or prefs.
 */
package de.telsalix.jaytrxpoc.sstv

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.Notifier
import de.telsalix.jaytrxpoc.audio.OpusCodec
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Speicher und Live-Zustand aller empfangenen und gesendeten SSTV-Bilder. */
object SstvSession {

    /**
     * Default talkgroup; server items without a positive tg fall back to it, and handleMqtt leaves
     * it out of the status text.
     */
    const val TG = 26599
    const val CW_HZ = 800
    const val CW_WPM = 20
    const val EASYPAL_CANVAS = "Robot 36"
    const val WATERFALL_HEAD = "JaYSSTV"
    /**
     * Download bodies larger than 8 MiB (8,388,608 bytes) make download return null.
     */
    private const val MAX_DOWNLOAD = 8 * 1024 * 1024
    /**
     * Upper bound on history entries; store drops the oldest entries and their files beyond it.
     */
    private const val MAX_ITEMS = 300
    /**
     * Only https URLs with exactly this host pass trusted, and syncFromServer builds its list URL
     * from it.
     */
    private const val SERVER_HOST = "dashboard.fm-funknetz.de"

    /** Talkgroups, in denen SSTV mitläuft. */
    val TGS = listOf(TG, 265990)
    /**
     * Joins TGS with " / ", so a two-entry list gives "a / b".
     */
    val tgList get() = TGS.joinToString(" / ")
    fun isTg(t: Int) = TGS.contains(t)

    /**
     * Set once by init from the application context; reading it earlier throws, which setOnTg
     * avoids by checking isInitialized.
     */
    internal lateinit var app: Context
    private lateinit var dir: File

    /**
     * Every change to items, drm, the send flags and the listener calls is posted here, so those
     * run on the UI thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * A single receive thread, so the decoder and the DrmReceiver get audio blocks in the order
     * feed was called.
     */
    private val rxExec = Executors.newSingleThreadExecutor()
    /**
     * A single IO thread, so image writes, gallery copies and downloads run one after another.
     */
    private val ioExec = Executors.newSingleThreadExecutor()

    /**
     * When this returns true, accept fetches the preview URL and marks the item previewOnly.
     */
    var dataSaver: () -> Boolean = { false }
    /**
     * Read when an EasyPal reception starts, to record the sender.
     */
    @Volatile var talker = ""
    var tgNow: () -> Int = { 0 }

    /**
     * Newest entry first; every read and write of the list is wrapped in synchronized(items).
     */
    val items = ArrayList<SstvItem>()
    /**
     * Counter raised by changed, so observers can tell whether the state moved since they last
     * looked.
     */
    @Volatile var rev = 0
        private set
    @Volatile var receiving = false; internal set
    var liveBitmap: Bitmap? = null; internal set
    var liveProgress = 0f; internal set
    internal var liveW = 0
    internal var liveH = 0
    internal var livePx = IntArray(0)
    var liveMode = ""; internal set
    var liveCall = ""; internal set
    internal var liveStartedAt = 0L
    internal var liveTg = 0
    internal var lastPublish = 0L
    var onChange: (() -> Unit)? = null
    var onLive: (() -> Unit)? = null
    var onToast: ((String, String, Boolean) -> Unit)? = null

    /**
     * Created lazily on the receive thread by dec.
     */
    private var decoder: SstvDecoder? = null
    private var drmRx: DrmReceiver? = null
    /**
     * Last status from the DrmReceiver; state 2 is treated throughout as an EasyPal reception in
     * progress.
     */
    @Volatile var drm = DrmStatus()
        private set
    private var drmStart = 0L
    private var drmCall = ""
    private var drmTg = 0

    /**
     * Text set by handleMqtt from the server's active-transmission topic; empty when nothing is
     * running.
     */
    var serverActive = ""
        private set

    var sendMode = ""
        private set
    @Volatile var sending = false; private set
    /**
     * Polled by pump on every loop pass; set by cancelSend and reset at the start of each send.
     */
    @Volatile private var cancelTx = false
    var sendProgress = 0f
        private set
    var sendBitmap: Bitmap? = null; private set
    /**
     * Source image of the running send, saved next to the history item as _q.jpg once the send
     * finishes.
     */
    private var sendSource: Bitmap? = null

    val drafts = ArrayList<SstvDraft>()
    /**
     * Makes loadDrafts read drafts.json only once per process.
     */
    private var draftsLoaded = false

    /**
     * Looked up again on each access, so it needs app to be initialized.
     */
    private val prefs: SharedPreferences get() = app.getSharedPreferences("jaytrxpoc", 0)

    var lastMode: String get() = prefs.getString("sstv_mode", "Martin 1") ?: "Martin 1"
        set(v) = prefs.edit().putString("sstv_mode", v).apply()
    var ownCall: String get() = prefs.getString("sstv_own_call", "") ?: ""
        set(v) = prefs.edit().putString("sstv_own_call", v).apply()
    var showCall: Boolean get() = prefs.getBoolean("sstv_show_call", true)
        set(v) = prefs.edit().putBoolean("sstv_show_call", v).apply()
    var showRst: Boolean get() = prefs.getBoolean("sstv_show_rst", true)
        set(v) = prefs.edit().putBoolean("sstv_show_rst", v).apply()
    /** Letzte Textfarbe. */
    var textColor: Int get() = prefs.getInt("sstv_text_color", 0)
        set(v) = prefs.edit().putInt("sstv_text_color", v).apply()
    /** Bild proportional einpassen statt formatfüllend. */
    var fitImage: Boolean get() = prefs.getBoolean("sstv_fit", false)
        set(v) = prefs.edit().putBoolean("sstv_fit", v).apply()
    /** Schriftschnitt. */
    var textFont: Int get() = prefs.getInt("sstv_text_font", 0)
        set(v) = prefs.edit().putInt("sstv_text_font", v).apply()
    /** CW-Kennung nach dem Bild – standardmäßig aus. */
    var cwId: Boolean get() = prefs.getBoolean("sstv_cw_id", false)
        set(v) = prefs.edit().putBoolean("sstv_cw_id", v).apply()
    /** SSTV stumm schalten. Wirkt nur, solange eine SSTV-TG offen ist. */
    var muted: Boolean get() = prefs.getBoolean("sstv_muted", false)
        set(v) {
            // The value is stored first, so applyMute reads the new setting.
            prefs.edit().putBoolean("sstv_muted", v).apply()
            applyMute()
        }
    /**
     * True only while an SSTV TG is open and muted is set; recomputed by applyMute after either
     * input changes.
     */
    @Volatile var outputMuted = false
        private set
    @Volatile private var onTg = false

    private fun applyMute() {
        outputMuted = onTg && muted
    }
    /** SSTV aus = kein Mithören, keine Server-Bilder. */
    var enabled: Boolean get() = prefs.getBoolean("sstv_enabled", true)
        set(v) { prefs.edit().putBoolean("sstv_enabled", v).apply(); if (!v) setOnTg(false) }
    /** Bilder vom Server übernehmen. */
    var serverOn: Boolean get() = prefs.getBoolean("sstv_server", true)
        set(v) = prefs.edit().putBoolean("sstv_server", v).apply()

    /**
     * Loads the history from index.json into items and applies the retention rule.
     */
    fun init(ctx: Context) {
        // Calls after the first return at once, so items is never loaded twice.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        dir = File(app.filesDir, "sstv").apply { mkdirs() }
        // If the file is missing or unreadable the exception is swallowed; entries parsed before
        // an error stay in items.
        runCatching {
            val a = JSONArray(File(dir, "index.json").readText())
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                items.add(SstvItem(o.getString("id"), o.getString("call"), o.getString("mode"),
                    o.getLong("ts"), o.getInt("w"), o.getInt("h"), o.optBoolean("partial"),
                    o.getString("kind"), o.optBoolean("previewOnly"), o.optString("remoteUrl"),
                    o.optInt("tg")))
            }
        }
        // Deletes expired received images right at startup.
        pruneOld()
    }

    /**
     * Rewrites the whole index from items on every call; a write error is ignored, so memory and
     * disk can differ until the next save.
     */
    private fun saveIndex() {
        val a = JSONArray()
        synchronized(items) {
            for (item in items) {
                a.put(JSONObject().put("id", item.id).put("call", item.call).put("mode", item.mode)
                    .put("ts", item.ts).put("w", item.width).put("h", item.height)
                    .put("partial", item.partial).put("kind", item.kind)
                    .put("previewOnly", item.previewOnly).put("remoteUrl", item.remoteUrl)
                    .put("tg", item.tg))
            }
        }
        runCatching { File(dir, "index.json").writeText(a.toString()) }
    }

    // ---- Entwürfe ---------------------------------------------------------

    fun draftSource(d: SstvDraft) = File(dir, "draft-${d.id}_q.jpg")
    /**
     * Each draft has an optional _q.jpg source image and a _k.jpg thumbnail in the sstv directory.
     */
    fun draftThumb(d: SstvDraft) = File(dir, "draft-${d.id}_k.jpg")
    fun newDraftId() = newId()

    /**
     * Does nothing before init, because dir is not set yet.
     */
    fun loadDrafts() {
        if (draftsLoaded || !::dir.isInitialized) return
        draftsLoaded = true
        runCatching {
            val a = JSONArray(File(dir, "drafts.json").readText())
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // Missing fields get defaults: zoom 1.0, text position 0.03/0.03, other numbers 0
                // and flags false.
                val layout = SstvLayout(
                    o.optDouble("zoom", 1.0).toFloat(), o.optDouble("ox").toFloat(),
                    o.optDouble("oy").toFloat(), o.optInt("textMode"),
                    o.optDouble("tx", 0.03).toFloat(), o.optDouble("ty", 0.03).toFloat(),
                    o.optInt("color"), o.optBoolean("fit"), o.optInt("font"))
                // Default RST "595", mode "Martin 1" and burned-in text on when the JSON leaves
                // them out.
                drafts.add(SstvDraft(o.getString("id"), o.getLong("ts"), o.optString("to"),
                    o.optString("rst", "595"), o.optString("extra"), layout,
                    o.optString("mode", "Martin 1"), o.optBoolean("burn", true),
                    o.optBoolean("hasText"), o.optBoolean("tpl")))
            }
        }
    }

    private fun saveDrafts() {
        val a = JSONArray()
        for (d in drafts) {
            val l = d.layout
            a.put(JSONObject().put("id", d.id).put("ts", d.ts).put("to", d.to).put("rst", d.rst)
                .put("extra", d.extra).put("zoom", l.zoom).put("ox", l.ox).put("oy", l.oy)
                .put("textMode", l.textMode).put("tx", l.tx).put("ty", l.ty).put("color", l.color)
                .put("fit", l.fit).put("font", l.font).put("mode", d.modeName)
                .put("burn", d.burnText).put("hasText", d.alreadyHasText).put("tpl", d.template))
        }
        runCatching { File(dir, "drafts.json").writeText(a.toString()) }
    }

    /**
     * Writes the source and thumbnail images, then moves the draft to the front of the list and
     * saves drafts.json.
     */
    fun saveDraft(d: SstvDraft, source: Bitmap?, preview: Bitmap?) {
        loadDrafts()
        runCatching {
            if (source != null) {
                // A null source deletes any earlier source file, so a draft never keeps a stale
                // image.
                FileOutputStream(draftSource(d)).use { source.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            } else draftSource(d).delete()
            if (preview != null) {
                // Thumbnail width is fixed at 320: a 640×480 preview gives 480×320/640 = 240 px
                // height, and at least 1.
                val kh = (preview.height * 320f / preview.width).toInt().coerceAtLeast(1)
                FileOutputStream(draftThumb(d)).use {
                    Bitmap.createScaledBitmap(preview, 320, kh, true)
                        .compress(Bitmap.CompressFormat.JPEG, 80, it)
                }
            }
        }
        // Removing by id first turns a repeat save into a replace instead of a duplicate.
        drafts.removeAll { it.id == d.id }
        drafts.add(0, d)
        saveDrafts(); changed()
    }

    /**
     * Unknown ids return early with no change.
     */
    fun deleteDraft(id: String) {
        loadDrafts()
        val d = drafts.firstOrNull { it.id == id } ?: return
        draftSource(d).delete(); draftThumb(d).delete()
        drafts.removeAll { it.id == id }
        saveDrafts(); changed()
    }

    var wfId: Boolean get() = prefs.getBoolean("sstv_wf_id", true)
        set(v) = prefs.edit().putBoolean("sstv_wf_id", v).apply()


    /**
     * Full image is PNG, thumbnail JPEG and source JPEG, all named by the item id.
     */
    fun imageFile(item: SstvItem) = File(dir, "${item.id}.png")
    fun thumbFile(item: SstvItem) = File(dir, "${item.id}_k.jpg")
    /** Quellbild – nur für lokal Gesendetes. */
    fun sourceFile(item: SstvItem) = File(dir, "${item.id}_q.jpg")

    /** Die zuletzt mit der Kamera aufgenommene Datei. */
    fun cameraFile() = File(dir, "kamera.jpg")

    /** Rufzeichen ohne Suffix hinter '-', in Großbuchstaben. */
    fun baseCall(c: String) = c.substringBefore('-').uppercase(Locale.ROOT)

    /** ID = Datum und Uhrzeit plus Zufallsanteil. */
    internal fun newId() =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date()) +
            "-" + "%04x".format(Locale.ROOT, (0..0xFFFF).random())

    /**
     * Runs the change listener on the calling thread, so callers here invoke it from the main
     * handler.
     */
    internal fun changed() {
        rev++
        onChange?.invoke()
    }

    /** png != null: Bilddaten unverändert speichern; bmp dient dann nur
     *  als Thumbnail-Quelle. */
    internal fun store(item: SstvItem, png: ByteArray?, bmp: Bitmap, source: Bitmap? = null) {
        // Writes the files on ioExec; the item is added to the history afterwards on the main
        // thread, even if a write failed.
        ioExec.execute {
            try {
                if (png != null) imageFile(item).writeBytes(png)
                else FileOutputStream(imageFile(item)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // Kleinbild für den Verlauf
                val kw = 320
                // Same 320 px thumbnail width: a 320×256 image keeps 256 px, a 640×496 image gets
                // 248 px.
                val kh = (bmp.height * kw.toFloat() / bmp.width).toInt().coerceAtLeast(1)
                FileOutputStream(thumbFile(item)).use {
                    Bitmap.createScaledBitmap(bmp, kw, kh, true)
                        .compress(Bitmap.CompressFormat.JPEG, 80, it)
                }
                if (source != null) {
                    FileOutputStream(sourceFile(item)).use { source.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                }

            } catch (_: Throwable) {}
            // Adding the item after the files are written means the thumbnail exists whenever the
            // history can show the item.
            main.post {
                synchronized(items) {
                    // Newest first; trimming takes from the end, so the oldest entries drop out
                    // when there are more than MAX_ITEMS.
                    items.add(0, item)
                    // Hartes Limit für die Anzahl der Einträge
                    while (items.size > MAX_ITEMS) removeFiles(items.removeAt(items.size - 1))
                }

                // The index is saved first, pruned next, then listeners are told, so they see the
                // pruned list.
                saveIndex()
                pruneOld()
                changed()
            }
        }
    }

    /**
     * Deletes all three files; files that do not exist are just skipped by File.delete.
     */
    private fun removeFiles(item: SstvItem) {
        imageFile(item).delete(); thumbFile(item).delete(); sourceFile(item).delete()
    }

    /**
     * Removes by id, so a copy of the item with changed fields still matches.
     */
    fun delete(item: SstvItem) {
        synchronized(items) { items.removeAll { it.id == item.id } }
        removeFiles(item)
        saveIndex(); changed()
    }

    fun delete(ids: Set<String>) {
        if (ids.isEmpty()) return
        // Collects the matching items before removing them, so their files can be deleted outside
        // the lock.
        val gone = synchronized(items) { items.filter { it.id in ids }.also { items.removeAll { i -> i.id in ids } } }
        gone.forEach(::removeFiles)

        saveIndex(); changed()
    }

    /**
     * Retention options in days; 0 keeps images forever.
     */
    val AUTO_DELETE_CHOICES = listOf(0, 7, 14, 28)

    /** Aufbewahrung: 0 = nie löschen, sonst Tage. */
    fun autoDeleteLabel(d: Int) = when (d) {
        // Any value not listed, including 0, shows as "nie".
        7 -> "nach 1 Woche"; 14 -> "nach 2 Wochen"; 28 -> "nach 4 Wochen"; else -> "nie" }

    /**
     * Changing the value prunes at once and tells listeners, even if nothing was deleted.
     */
    var autoDeleteDays: Int get() = prefs.getInt("sstv_auto_delete", 0)
        set(v) { prefs.edit().putInt("sstv_auto_delete", v).apply(); pruneOld(); changed() }

    /** Löscht nur empfangene Bilder, die älter als autoDeleteDays sind. */
    fun pruneOld() {
        val days = autoDeleteDays
        if (days <= 0) return
        // Example: 7 days gives a cutoff of now minus 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - days * 86_400_000L
        val ids = synchronized(items) {
            // Sent images (kind "tx") are never pruned; received and server images are.
            items.filter { it.kind != "tx" && it.ts < cutoff }.map { it.id }.toSet()
        }
        if (ids.isNotEmpty()) {
            DebugLog.log("SSTV: ${ids.size} Bilder älter als $days Tage gelöscht")
            delete(ids)
        }
    }

    /** Kopiert Bilder in den Galeriespeicher (JaYTrX-SSTV). */
    fun saveToGallery(list: List<SstvItem>, done: (Int) -> Unit) {
        // Copies one item after another on ioExec and reports the number of successes on the main
        // thread.
        ioExec.execute {
            var saved = 0
            list.forEach { if (saveOne(it)) saved++ }
            main.post { done(saved) }
        }
    }

    /**
     * Returns true only when the copy finished; any exception is logged and counts as false.
     */
    private fun saveOne(item: SstvItem): Boolean = runCatching {
        // Falls back to the thumbnail when the full image is missing, for example a preview-only
        // server item.
        val src = if (imageFile(item).exists()) imageFile(item) else thumbFile(item)
        if (!src.exists()) return false
        val png = src.name.endsWith(".png")
        val mime = if (png) "image/png" else "image/jpeg"
        // Every character outside letters, digits and '-' in the call becomes '_', so "AB1/P"
        // gives "SSTV-AB1_P-<id>.png".
        val name = "SSTV-${item.call.replace(Regex("[^A-Za-z0-9-]"), "_")}-${item.id}" +
            if (png) ".png" else ".jpg"
        // Below API 29 the file is copied straight into the public Pictures folder and announced
        // to the media scanner.
        if (Build.VERSION.SDK_INT < 29) {
            val dir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "JaYTrX-SSTV").apply { mkdirs() }
            val out = File(dir, name)
            src.copyTo(out, overwrite = true)
            MediaScannerConnection.scanFile(app, arrayOf(out.path), arrayOf(mime), null)
        } else {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/JaYTrX-SSTV")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = app.contentResolver
            // A failed insert gives null and ends the copy with false.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
            // openOutputStream darf null liefern – dann abbrechen
            val wrote = resolver.openOutputStream(uri)?.use { out ->
                src.inputStream().use { it.copyTo(out) }; true
            } ?: false
            // Removes the empty MediaStore entry so no broken image is left in the gallery.
            if (!wrote) { resolver.delete(uri, null, null); return false }
            cv.clear(); cv.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, cv, null, null)
        }
        true
    }.getOrElse { DebugLog.log("SSTV: Sichern fehlgeschlagen: ${it.message}"); false }

    // ---- Empfang ----------------------------------------------------------

    fun rgbToBitmap(rgb: ByteArray, w: Int, h: Int): Bitmap {
        // Expects 3 bytes per pixel in R, G, B order; bytes 0x12, 0x34, 0x56 give the opaque pixel
        // 0xFF123456.
        val px = IntArray(w * h)
        for (i in px.indices) {
            px[i] = (0xFF shl 24) or ((rgb[i*3].toInt() and 0xFF) shl 16) or
                ((rgb[i*3+1].toInt() and 0xFF) shl 8) or (rgb[i*3+2].toInt() and 0xFF)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Absender des laufenden EasyPal-Empfangs. */
    val drmWho: String get() = drmCall.ifBlank { drm.call.ifBlank { "?" } }

    /**
     * The TG state is on only if requested, after init, and while SSTV is enabled; repeat calls
     * with the same result do nothing.
     */
    fun setOnTg(wish: Boolean) {
        val on = wish && ::app.isInitialized && enabled
        if (on == onTg) return
        onTg = on
        applyMute()
        // On leaving the TG, ends the SSTV decode, resets the DrmReceiver on the receive thread
        // and clears the EasyPal status.
        if (!on) {
            rxEnd()
            rxExec.execute { drmRx?.reset() }
            drm = DrmStatus()
            drmStart = 0L
        }
    }

    /**
     * Audio is dropped while no SSTV TG is open; each block goes to both decoders on the receive
     * thread.
     */
    fun feed(pcm: ShortArray) {
        if (!onTg) return
        rxExec.execute {
            dec().feed(pcm)
            drmFeed(pcm)
        }
    }

    /**
     * A zero result means nothing to report; bit value 2 in the result means a finished file can
     * be collected.
     */
    private fun drmFeed(pcm: ShortArray) {
        val rx = drmRx ?: DrmReceiver().also { drmRx = it }
        val r = rx.feed(pcm)
        if (r == 0) return
        val st = rx.status()
        val file = if (r and 2 != 0) rx.file() else null
        // Status and file are taken on the receive thread and handed to the main thread as one
        // pair.
        main.post { drmUpdate(st, file) }
    }

    /**
     * Runs on the main thread and tracks when an EasyPal reception starts and ends.
     */
    private fun drmUpdate(st: DrmStatus, file: Pair<String, ByteArray>?) {
        // On entering state 2, or state 2 without a start time, saves start time, current talker
        // and TG for the later image.
        if (st.state == 2 && (drm.state != 2 || drmStart == 0L)) {
            drmStart = System.currentTimeMillis()
            drmCall = talker
            drmTg = tgNow()
            DebugLog.log("SSTV: EasyPal-Empfang Modus ${st.mode}, ${st.qam}-QAM von " +
                (if (drmCall.isBlank()) st.call else drmCall))
        }
        // Leaving state 2 logs the segment and packet counts and clears the start time.
        if (st.state < 2 && drm.state == 2) {
            DebugLog.log("SSTV: EasyPal-Empfang beendet (${st.segRx}/${st.segTotal} Segmente, Pakete " +
                "${st.framesOk} ok / ${st.framesBad} fehlerhaft)")
            drmStart = 0L
        }
        // Listeners are told with changed only when reception starts or stops; other updates only
        // use onLive.
        val wasRx = drm.state == 2
        drm = st
        if (file != null) drmDone(file.first, file.second, st)
        if (wasRx != (st.state == 2)) changed() else onLive?.invoke()
    }

    /**
     * Turns a received EasyPal file into a history item unless it cannot be decoded, comes from a
     * "-BAKE" call, or the server already supplied it.
     */
    private fun drmDone(name: String, data: ByteArray, st: DrmStatus) {
        val who = drmCall.ifBlank { st.call.ifBlank { "?" } }
        // Formats BitmapFactory cannot decode give null here; names ending in .jp2 or .j2k are
        // logged as JPEG 2000.
        val bmp = runCatching { BitmapFactory.decodeByteArray(data, 0, data.size) }.getOrNull()
        if (bmp == null) {
            val lower = name.lowercase(Locale.ROOT)
            val jp2 = lower.endsWith(".jp2") || lower.endsWith(".j2k")
            DebugLog.log("SSTV: EasyPal-Datei $name (${data.size} Byte) von $who " +
                if (jp2) "ist JPEG 2000, Bild kommt vom Server" else "ist kein Bild")
            return
        }
        if (who.uppercase(Locale.ROOT).endsWith("-BAKE")) return
        val base = baseCall(who)
        val start = if (drmStart <= 0L) System.currentTimeMillis() else drmStart
        // Gleiches Bild schon vom Server übernommen?
        val dup = synchronized(items) {
            items.any {
                it.kind == "server" && it.mode == "EasyPal" && baseCall(it.call) == base &&
                    abs(it.ts - start) < 600_000L
            }
        }
        if (dup) {
            DebugLog.log("SSTV: EasyPal-Bild von $who lag schon vom Server vor, nicht doppelt gespeichert")
            drmStart = 0L
            return
        }
        // Uses the saved start time; without one the image is dated now.
        val ts = if (drmStart <= 0L) System.currentTimeMillis() else drmStart
        val item = SstvItem(newId(), who, "EasyPal", ts, bmp.width, bmp.height, false, "rx",
            tg = if (drmTg <= 0) tgNow() else drmTg)
        store(item, null, bmp)
        DebugLog.log("SSTV: EasyPal-Bild von $who gespeichert ($name, ${data.size} Byte, " +
            "${bmp.width}×${bmp.height})")
        onToast?.invoke("🖼 SSTV", "$who · EasyPal", true)
        Notifier.sstv(app, who, "EasyPal")
        drmStart = 0L
    }

    /**
     * Queued on the receive thread, so end runs after all audio already given to feed.
     */
    fun rxEnd() {
        rxExec.execute { decoder?.end() }
    }

    /**
     * Creates the decoder on first use; it is only called from rxExec.
     */
    private fun dec(): SstvDecoder = decoder ?: SstvDecoder(DecoderListener()).also { decoder = it }

    /** Bereits übernommene Server-IDs. */
    private fun seen(): MutableList<String> =
        (prefs.getString("sstv_seen", "") ?: "").split(',').filter { it.isNotBlank() }.toMutableList()

    /**
     * Returns the URL only when it parses, uses https and has exactly SERVER_HOST as host;
     * otherwise null.
     */
    private fun trusted(url: String): URL? = runCatching {
        URL(url).takeIf { it.protocol == "https" && it.host == SERVER_HOST }
    }.getOrNull()

    /**
     * Parses on the calling thread; invalid JSON becomes null, and handling moves to the main
     * thread.
     */
    fun onMqtt(topic: String, payload: String) {
        val o = runCatching { JSONObject(payload) }.getOrNull()

        main.post { handleMqtt(topic, o) }
    }

    /**
     * Ignores all server messages while SSTV is off.
     */
    private fun handleMqtt(topic: String, o: JSONObject?) {
        if (!enabled) return
        if (topic.endsWith("/sstv/aktiv")) {
            val laeuft = o?.optString("status") == "laeuft"
            // Example: call "X", modus "Martin 1", tg 12 gives "X sendet Martin 1 · TG 12"; tg 0
            // or TG leaves the suffix out.
            serverActive = if (laeuft && o != null) {
                val call = o.optString("call"); val mode = o.optString("modus")
                val ttg = o.optInt("tg")
                "$call sendet $mode" + if (ttg > 0 && ttg != TG) " · TG $ttg" else ""
            } else ""
            changed(); return
        }
        // Completed-image messages start a download with notification.
        if (topic.endsWith("/sstv/last") && o != null) accept(o, notify = true)
    }

    /**
     * Time of the last list request, used to keep requests at least 20 s apart.
     */
    private var lastSync = 0L
    fun syncFromServer() {
        // A call within 20,000 ms of the previous request, or with SSTV or server images off, does
        // nothing.
        if (!enabled || !serverOn || System.currentTimeMillis() - lastSync < 20_000) return
        lastSync = System.currentTimeMillis()
        ioExec.execute {
            val data = download(URL("https://$SERVER_HOST/listen/sstv?n=12")) ?: return@execute
            val arr = runCatching { JSONObject(String(data)).getJSONArray("bilder") }.getOrNull() ?: return@execute
            // ts_start is in seconds, so the cutoff is now in seconds minus 43,200 (12 hours).
            val cutoff = System.currentTimeMillis() / 1000.0 - 43200 // nur die letzten 12 h
            main.post {
                // Walks the array from its last element to its first; accept is called on the main
                // thread.
                for (i in arr.length() - 1 downTo 0) {
                    val o = arr.optJSONObject(i) ?: continue
                    if (o.optDouble("ts_start", 0.0) > cutoff) accept(o, notify = false)
                }
            }
        }
    }

    /**
     * Checks a server record and, if it passes, schedules the download of its image.
     */
    private fun accept(o: JSONObject, notify: Boolean) {
        if (!enabled || !serverOn) return
        val id = o.optString("id")
        // The id must be 1 to 40 letters, digits or hyphens, because it becomes a file name in the
        // sstv directory.
        if (id.isEmpty() || id.length > 40 || !id.all { it.isLetterOrDigit() || it == '-' }) return
        if (o.optString("status") == "laeuft") return   // Bild noch nicht fertig → kommt spaeter
        // Each id is taken only once; it is marked seen before the download, so a failed download
        // is not retried.
        val s = seen(); if (id in s) return; s.add(id)
        // Only the newest 200 ids are kept in the preference.
        prefs.edit().putString("sstv_seen", s.takeLast(200).joinToString(",")).apply()
        // Seconds with a fraction become milliseconds: 1700.5 gives 1,700,500.
        val ts = (o.optDouble("ts_start", 0.0) * 1000).toLong()
        val call = o.optString("call"); val mode = o.optString("modus")
        val careful = dataSaver()
        val fullUrl = o.optString("url_bild")
        // In data-saver mode the preview is loaded, but the full URL is still stored as remoteUrl
        // for loadOriginal.
        val url = trusted(if (careful) o.optString("url_vorschau") else fullUrl) ?: return
        val w = o.optInt("breite"); val h = o.optInt("hoehe")
        val partial = o.optString("status") == "teilweise"
        val remote_tg = o.optInt("tg")
        // A missing or non-positive tg falls back to TG.
        val item = SstvItem(id, call, mode, ts, w, h, partial, "server", careful, fullUrl, if (remote_tg > 0) remote_tg else TG)
        // Während eigenem Empfang oder Senden etwas abwarten
        val grace = if (!onTg && !sending) 0L else 6_000L
        // While a TG is open or a send runs, the check starts 6 s later.
        main.postDelayed({ awaitOwnDrm(item, url, notify, 0) }, grace)
    }

    /** Wartet einen laufenden eigenen EasyPal-Empfang ab, bevor die Server-Kopie geholt wird. */
    private fun awaitOwnDrm(item: SstvItem, url: URL, notify: Boolean, waited: Int) {
        // Checks every 2 s while an own EasyPal reception runs; waited rises by 2 each time, so it
        // stops waiting after 450 checks (900 s).
        if (onTg && drm.state == 2 && waited < 900) {
            main.postDelayed({ awaitOwnDrm(item, url, notify, waited + 2) }, 2_000L)
            return
        }
        // After waiting, another 8 s pass so drmDone can store the own image before the duplicate
        // check.
        if (waited > 0) {
            main.postDelayed({ if (needsServerCopy(item)) fetch(url, item, notify) }, 8_000L)
            return
        }
        if (needsServerCopy(item)) fetch(url, item, notify)
    }

    /** Braucht es noch eine Kopie vom Server? Nein, wenn dasselbe Rufzeichen im selben
     *  Modus zeitnah schon vorliegt – außer ein eigener Teilempfang wird durch ein
     *  vollständiges Bild ersetzt. */
    private fun needsServerCopy(r: SstvItem): Boolean {
        // Time window for a match: 600,000 ms for EasyPal, 45,000 ms for other modes, compared on
        // base call and mode.
        val mine = baseCall(r.call)
        val w = if (r.mode == "EasyPal") 600_000L else 45_000L
        val seen = synchronized(items) {
            items.firstOrNull { baseCall(it.call) == mine && it.mode == r.mode && abs(it.ts - r.ts) < w }
        } ?: return true
        // A partial own reception is deleted and replaced by a complete server image; all other
        // matches block the download.
        if (seen.partial && !r.partial && seen.kind == "rx") { delete(seen); return true }
        return false
    }

    /**
     * Downloads and decodes on ioExec; any failure ends quietly with nothing stored.
     */
    private fun fetch(url: URL, item: SstvItem, notify: Boolean) {
        val careful = item.previewOnly
        val call = item.call
        val mode = item.mode

        ioExec.execute {
            val data = download(url) ?: return@execute
            val bmp = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return@execute
            main.post {
                // A full image is stored as the downloaded bytes; a preview is encoded again to
                // PNG from the bitmap.
                store(item, if (careful) null else data, bmp)
                DebugLog.log("SSTV: Bild von $call vom Server geladen ($mode)")
                if (notify) { onToast?.invoke("🖼 SSTV", "$call · $mode", true)
                    Notifier.sstv(app, call, mode) }
            }
        }
    }

    /**
     * Any exception, a status other than 200, or a body above MAX_DOWNLOAD gives null; the
     * connection is closed in each case.
     */
    private fun download(url: URL): ByteArray? = runCatching {
        (url.openConnection() as HttpURLConnection).run {
            connectTimeout = 15_000; readTimeout = 20_000
            try {
                if (responseCode != 200) return@run null
                inputStream.use { it.readBytes() }.takeIf { it.size <= MAX_DOWNLOAD }
            } finally { disconnect() }
        }
    }.getOrNull()

    /** Lädt das Originalbild vom Server nach. */
    fun loadOriginal(item: SstvItem) {
        // Does nothing for items without a remoteUrl that passes trusted.
        val url = trusted(item.remoteUrl) ?: return

        ioExec.execute {
            val data = download(url) ?: return@execute
            // Decoding only checks that the data is an image; the bytes are written unchanged.
            BitmapFactory.decodeByteArray(data, 0, data.size) ?: return@execute
            if (runCatching { imageFile(item).writeBytes(data) }.isFailure) return@execute
            main.post {
                synchronized(items) {
                    val i = items.indexOfFirst { it.id == item.id }
                    // The item is replaced by a copy, so the entry no longer counts as
                    // preview-only.
                    if (i >= 0) items[i] = items[i].copy(previewOnly = false)
                }

                saveIndex(); changed()
            }
        }
    }

    // ---- Senden -----------------------------------------------------------

    fun cancelSend() { cancelTx = true }

    /**
     * Starts an SSTV send on its own thread and returns false if a send is running or no encoder
     * can be made.
     */
    fun send(rgb: ByteArray, preview: Bitmap, source: Bitmap?, mode: SstvMode, call: String, link: SstvLink, cw: String? = null): Boolean {
        // Even on refusal the link is ended, so the caller never has to close it.
        if (sending) { link.end(); return false }
        // A CW id is added only for a non-empty text, at CW_WPM and CW_HZ.
        val enc = SstvEncoder.create(mode, rgb)?.apply {
            if (!cw.isNullOrEmpty()) setCw(cw, CW_WPM, CW_HZ)
        }
        val opus = OpusCodec().also { it.initSstvEncoder(40_000) }
        if (enc == null) { opus.release(); link.end(); return false }
        // Send state is set on the calling thread before the thread starts, so a second call at
        // once is refused.
        sending = true; sendProgress = 0f; sendBitmap = preview; sendSource = source
        sendMode = mode.name; cancelTx = false; lastMode = mode.name
        DebugLog.log("SSTV: sende ${mode.name} (${mode.seconds.toInt()} s)" +
            if (!cw.isNullOrEmpty()) " + CW $cw" else "")
        // The history item is made now with the start time, but stored only after a complete send.
        val item = SstvItem(newId(), call, mode.name, System.currentTimeMillis(),
            mode.width, mode.height, false, "tx", tg = tgNow())
        changed()
        // Maximum priority, so the 20 ms packet timing lags less behind the clock.
        Thread({ pump(EncSource(enc), opus, link, item) }, "sstv-tx").apply {
            priority = Thread.MAX_PRIORITY; start() }
        return true
    }

    /** Gemeinsame Tx-Quelle für SSTV-Encoder und EasyPal-PCM. */
    private interface TxSource { fun read(buf: ShortArray): Int; val position: Long; val total: Long; fun release() }
    /**
     * Passes every call straight to the SSTV encoder.
     */
    private class EncSource(val enc: SstvEncoder) : TxSource {
        override fun read(buf: ShortArray) = enc.read(buf)
        override val position get() = enc.position
        override val total get() = enc.total
        override fun release() = enc.release()
    }
    /**
     * Sends a finished sample array; with 500 samples and a 320 buffer, reads give 320, then 180,
     * then 0.
     */
    private class PcmSource(val pcm: ShortArray) : TxSource {
        private var pos = 0
        override fun read(buf: ShortArray): Int {
            val n = min(buf.size, pcm.size - pos)
            if (n > 0) System.arraycopy(pcm, pos, buf, 0, n)
            pos += max(0, n); return max(0, n)
        }
        override val position get() = pos.toLong()
        override val total get() = pcm.size.toLong()
        override fun release() {}
    }

    /**
     * Sends the source in 320-sample packets, one per 20 ms of wall clock, which is 16,000 samples
     * per second, then cleans up and reports on the main thread.
     */
    private fun pump(src: TxSource, opus: OpusCodec, link: SstvLink, item: SstvItem) {
        // Takt nach der Uhr: 20-ms-Pakete, höchstens 4 auf einmal nachholen.
        var done = false
        // 10 packets of zeros at 20 ms each make 200 ms of lead-in.
        var silenceLeft = 10  // 200 ms Stille vorweg
        // After the source runs short, 15 more short reads send zero-filled packets before the
        // loop ends.
        var tailLeft = 15     // so viele kurze Blöcke am Ende, dann ist Schluss
        val buf = ShortArray(320)
        val t0 = System.nanoTime()
        var sentPackets = 0
        var lastPosPush = 0L
        while (!done && !cancelTx) {
            // Packets due since start: after 65 ms this gives 65/20 + 1 = 4.
            val should = ((System.nanoTime() - t0) / 20_000_000L).toInt() + 1
            // Never sends more than 4 packets ahead of sentPackets in one pass, so a delay is
            // caught up in bursts of at most 80 ms.
            val want = min(sentPackets + 4, should)
            for (i in sentPackets until want) {
                if (done) break
                // Clearing first fills a short read with silence.
                buf.fill(0)
                if (silenceLeft > 0) { silenceLeft-- }
                else if (src.read(buf) < buf.size && --tailLeft <= 0) done = true
                opus.encode(buf)?.let { link.send(it) }
                // Passes a copy, because buf is reused for the next packet.
                link.sidetone(buf.clone())
                sentPackets++
            }
            // Fortschritt nur alle 250 ms melden
            val now = System.currentTimeMillis()
            if (now - lastPosPush > 250) {
                // Progress as a fraction; total is at least 1 so an empty source gives no division
                // by zero.
                val p = src.position.toFloat() / src.total.coerceAtLeast(1)
                main.post { sendProgress = p; onLive?.invoke() }
                lastPosPush = now
            }

            // The 4 ms sleep keeps the loop from spinning between due times.
            try { Thread.sleep(4) } catch (_: InterruptedException) {}
        }
        src.release(); opus.release()
        // Only a run that reached its tail counts as success; cancelTx leaves done false.
        val ok = done
        main.post {
            link.end()
            sending = false
            // The send images are taken and cleared together, so the next send starts clean.
            val bmp = sendBitmap; val src = sendSource; sendBitmap = null; sendSource = null
            DebugLog.log(if (ok) "SSTV: Bild gesendet" else "SSTV: Senden abgebrochen")
            // Only complete sends are added to the history, with the source image if there was
            // one.
            if (ok && bmp != null) store(item, null, bmp, src)
            onToast?.invoke("🖼 SSTV", if (ok) "Bild gesendet" else "Senden abgebrochen", ok)
            changed()
        }
    }

    // ---- EasyPal ----------------------------------------------------------

    val EASYPAL_PROFILES = listOf(
        DrmTxProfile("EasyPal B · QAM16 · RS4", 'B', 16, 4),
        DrmTxProfile("EasyPal B · QAM4 · RS4", 'B', 4, 4, maxBytes = 12000),
        DrmTxProfile("EasyPal A · QAM16 · RS2", 'A', 16, 2),
        DrmTxProfile("EasyPal HD · A · QAM16 · RS2", 'A', 16, 2, "PD120", 40000),
    )

    /**
     * Finds a profile by its exact display name; null if none matches.
     */
    fun easyPal(name: String?): DrmTxProfile? = EASYPAL_PROFILES.firstOrNull { it.name == name }

    /**
     * Builds the EasyPal signal on a background thread and sends it through pump; it returns true
     * as soon as the thread starts.
     */
    fun sendEasyPal(preview: Bitmap, source: Bitmap?, call: String, profile: DrmTxProfile, link: SstvLink, waterfall: String? = null): Boolean {
        if (sending) { link.end(); return false }
        sending = true; sendProgress = 0f; sendBitmap = preview; sendSource = source
        sendMode = profile.name; cancelTx = false; lastMode = profile.name
        changed()
        val name = "JaYTrX-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date()) + ".jpg"
        // Upper case, only printable ASCII without space, at most 9 characters.
        val cs = call.uppercase(Locale.ROOT).filter { it in '!'..'~' }.take(9)
        Thread({
            // JPEG-Qualität senken, bis das Bild in das Profil passt (nicht unter 35)
            var q = 80; var jpeg = ByteArray(0)
            // Tries quality 80, 70, 60, 50, 40, 30 and stops at the first JPEG within
            // profile.maxBytes, or after quality 30.
            while (true) {
                val out = java.io.ByteArrayOutputStream()
                preview.compress(Bitmap.CompressFormat.JPEG, q, out)
                jpeg = out.toByteArray()
                if (jpeg.size <= profile.maxBytes || q <= 35) break
                q -= 10
            }
            // A failure while building the signal gives null and takes the error branch below.
            val pcm = runCatching { DrmTransmitter.make(jpeg, name, cs, profile) }.getOrNull()


            // Wasserfall davor und danach
            val signal = if (pcm != null && !waterfall.isNullOrEmpty()) {
                val a = runCatching { DrmTransmitter.waterfall(WATERFALL_HEAD) }.getOrNull() ?: ShortArray(0)
                val b = runCatching { DrmTransmitter.waterfall(waterfall) }.getOrNull() ?: ShortArray(0)
                // The header waterfall, the data signal and the given text waterfall are joined
                // into one array; a failed waterfall adds nothing.
                a + pcm + b
            } else pcm

            if (signal != null && signal.isNotEmpty()) {
                // Seconds at 16,000 samples per second: 480,000 samples show as 30 s.
                DebugLog.log("SSTV: sende ${profile.name} (${jpeg.size} Byte JPEG, ${signal.size / 16000} s)")
                val item = SstvItem(newId(), call, "EasyPal", System.currentTimeMillis(),
                    preview.width, preview.height, false, "tx", tg = tgNow())
                val opus = OpusCodec().also { it.initSstvEncoder(40_000) }
                pump(PcmSource(signal), opus, link, item)
            } else main.post {
                link.end(); sending = false; sendBitmap = null; sendSource = null
                onToast?.invoke("SSTV", "EasyPal-Signal konnte nicht erzeugt werden", false); changed()
            }
        }, "sstv-tx").apply { priority = Thread.MAX_PRIORITY; start() }
        return true
    }

}
