/*
 * Resolves numeric radio IDs to callsign, name, city and country entries, keeping the results in
 * an in-memory map that is loaded from and rewritten to a JSON file in app storage. A lookup
 * answers from that map first. On a miss it queues one background job per ID on a single-thread
 * executor. The job tries a read-only SQLite list built by importFull from radioid.net's user.csv,
 * then the radioid.net user API, and optionally adds Nominatim coordinates before caching, saving
 * and calling back. fullLock guards opening, closing and swapping the shared SQLite handle.
 */
package de.telsalix.jaytrxpoc.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import de.telsalix.jaytrxpoc.DebugLog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nummerndatenbank: Kennungen werden über die lokal geladene Gesamtliste oder
 * einmalig bei radioid.net nachgeschlagen und dauerhaft gecacht.
 */
class CallDb(ctx: Context) {

    /**
     * lat and lon default to 0.0, which hasPos reads as "no position"; entries from the list or
     * the API have no coordinates until geocoding adds them.
     */
    data class Entry(val call: String, val name: String, val city: String, val country: String,
                     val lat: Double = 0.0, val lon: Double = 0.0) {
        /**
         * Joins only non-blank parts, e.g. city "Berlin" with country "" gives "Berlin"; if both
         * are blank the result is empty, which lookup's log replaces with "ohne Ort".
         */
        val locLine: String get() = listOf(city, country).filter { it.isNotBlank() }.joinToString(" · ")
        /**
         * A real point at exactly 0,0 also counts as having no position.
         */
        val hasPos: Boolean get() = lat != 0.0 || lon != 0.0
    }

    /**
     * Keys are the IDs as strings; values use the short field names c, n, t, l, la, lo, which must
     * match save.
     */
    private val file = File(ctx.filesDir, "calldb.json")
    /**
     * Runs once at construction. Any parse error, including a non-numeric key, is swallowed and
     * keeps the entries read before it, so a corrupt file yields a partial or empty cache instead
     * of a crash.
     */
    private val cache = HashMap<Int, Entry>().apply {
        try {
            if (file.exists()) {
                val o = JSONObject(file.readText())
                for (k in o.keys()) {
                    val v = o.getJSONObject(k)
                    put(k.toInt(), Entry(v.optString("c"), v.optString("n"),
                        v.optString("t"), v.optString("l"),
                        v.optDouble("la", 0.0), v.optDouble("lo", 0.0)))
                }
            }
        } catch (_: Exception) {}
    }
    /**
     * IDs with a queued or running background job; lookup adds them and the job removes them.
     */
    private val pending = HashSet<Int>()
    /**
     * A single thread runs lookups one at a time, which is what makes geocode's spacing via
     * lastGeo hold.
     */
    private val pool = Executors.newSingleThreadExecutor()

    /** Wird beim Nachschlagen per OpenStreetMap ein Standort ermittelt? Aus-/abschaltbar, voreingestellt an. */
    @Volatile
    var geocodeOn = true
    /**
     * Start time of the last Nominatim request in ms, read and written only by pool jobs.
     */
    private var lastGeo = 0L

    /** Kennungen, deren Fehlschlag bereits geloggt wurde — jede wird nur einmal gemeldet. */
    private val failLogged = HashSet<Int>()
    /**
     * add returns false for an ID already present, so each ID is logged at most once for this
     * object's lifetime, even if a later attempt fails for another reason.
     */
    private fun logFail(id: Int, why: String) {
        synchronized(failLogged) { if (!failLogged.add(id)) return }
        DebugLog.log("Nummerndatenbank: $id NICHT aufgeloest — $why")
    }

    /**
     * Reads lock cache because pool jobs write it concurrently.
     */
    fun get(id: Int): Entry? = synchronized(cache) { cache[id] }
    fun cachedCount(): Int = synchronized(cache) { cache.size }

    /** Gecachten Eintrag sofort liefern; unbekannte Kennungen einmalig im Hintergrund nachschlagen. */
    fun lookup(id: Int, done: (Entry) -> Unit): Entry? {
        get(id)?.let { return it }
        // A second caller for an ID that is still pending gets null and its done is never called;
        // only the first caller's callback receives the result.
        synchronized(pending) { if (!pending.add(id)) return null }
        // done runs on the pool thread, not on the caller's thread.
        pool.execute {
            // Quelle 1: komplette Liste, falls geladen — offline wie online
            var e = try { fromFull(id) } catch (_: Exception) { null }
            var src = "Liste"
            // Quelle 2: radioid.net, wenn die Liste diese Kennung nicht enthält
            if (e == null) {
                src = "radioid.net"
                // fetch logs non-200 answers and unknown IDs itself and returns null; thrown
                // exceptions are logged here.
                e = try { fetch(id) } catch (ex: Exception) {
                    logFail(id, "${ex.javaClass.simpleName}: ${ex.message}"); null
                }
            }
            // 3) Stadtname → OpenStreetMap-Koordinaten
            if (e != null && !e.hasPos && e.city.isNotBlank() && geocodeOn) {
                val c = try { geocode(e.city, e.country) } catch (_: Exception) { null }
                if (c != null) e = e.copy(lat = c.first, lon = c.second)
            }
            // Nothing is cached for a failed lookup, so the next call for that ID starts a new
            // attempt.
            synchronized(pending) { pending.remove(id) }
            if (e != null) {
                // Debug-Log: jeder Erfolgsfall aufgeloest — man sieht auf einen
                // Blick, was geklappt hat und woher die Daten kamen
                DebugLog.log("Nummerndatenbank: $id → ${e.call} (${e.locLine.ifBlank { "ohne Ort" }}, $src)")
                synchronized(cache) { cache[id] = e }
                // save rewrites the whole file for every newly resolved entry.
                save()
                done(e)
            }
        }
        // Always null on a miss; the entry arrives only through done.
        return null
    }

    /** Abruf einer Kennung bei radioid.net — Fehlschläge werden geloggt. */
    private fun fetch(id: Int): Entry? {
        // IDs at or above NXDN_OFF carry an NXDN ID plus the offset, e.g. 100000123 queries NXDN
        // user 123; smaller IDs use the DMR endpoint.
        val nxdn = id >= NXDN_OFF
        val u = URL(if (nxdn)
            "https://radioid.net/api/nxdn/user/?id=${id - NXDN_OFF}"
        else "https://radioid.net/api/dmr/user/?id=$id")
        val con = u.openConnection() as HttpURLConnection
        con.connectTimeout = 6000; con.readTimeout = 6000
        con.setRequestProperty("User-Agent", UA)
        con.setRequestProperty("Accept", "application/json")
        // Reading responseCode sends the request; connection failures throw to the caller.
        if (con.responseCode != 200) {
            logFail(id, "radioid.net antwortet HTTP ${con.responseCode}")
            return null
        }
        val body = try { con.inputStream.bufferedReader().use { it.readText() } } finally { con.disconnect() }
        // Only the first element of "results" is used; a missing or empty array both count as an
        // unknown ID.
        val r = JSONObject(body).optJSONArray("results")?.optJSONObject(0) ?: run {
            logFail(id, "radioid.net kennt die Kennung nicht")
            return null
        }
        // The name comes from fname only, and coordinates stay 0.0.
        return Entry(r.optString("callsign"), r.optString("fname"), r.optString("city"), r.optString("country"))
    }

    /** Ein bewusster Test gegen radioid.net inkl. klarer Rückmeldung — kein stiller Timeout. */
    fun testOnline(id: Int): String {
        // fetch runs synchronously, so this blocks the calling thread up to the timeouts; a
        // repeated failure for the same ID is not logged again by logFail.
        val t0 = System.currentTimeMillis()
        return try {
            val e = fetch(id)
            val ms = System.currentTimeMillis() - t0
            if (e == null) "radioid.net: keine Daten zu $id ($ms ms) — siehe Debug-Log"
            else "radioid.net ok: $id = ${e.call}${if (e.city.isNotBlank()) ", ${e.city}" else ""} ($ms ms)"
        } catch (e: Exception) {
            "radioid.net nicht erreichbar: ${e.javaClass.simpleName} ${e.message ?: ""}".trim()
        }
    }

    /** Ortsname → Koordinaten über OpenStreetMap Nominatim; höchstens eine
     *  Anfrage je ~1,1 Sekunden. */
    private fun geocode(city: String, country: String): Pair<Double, Double>? {
        // E.g. if the last request started 400 ms ago, wait is 700 and the thread sleeps 700 ms;
        // on the first call lastGeo is 0, so wait is negative.
        val wait = 1100 - (System.currentTimeMillis() - lastGeo)
        if (wait > 0) Thread.sleep(wait)
        // Set before the request, so spacing is measured from start to start.
        lastGeo = System.currentTimeMillis()
        // With a blank country the query becomes "Berlin, ".
        val q = URLEncoder.encode("$city, $country", "UTF-8")
        val con = URL("https://nominatim.openstreetmap.org/search?format=json&limit=1&q=$q")
            .openConnection() as HttpURLConnection
        con.connectTimeout = 6000; con.readTimeout = 8000
        con.setRequestProperty("User-Agent", "JaYTrX-App (Amateurfunk) (Ortssuche)")
        if (con.responseCode != 200) return null
        val arr = JSONArray(try { con.inputStream.bufferedReader().use { it.readText() } } finally { con.disconnect() })
        if (arr.length() == 0) return null
        val o = arr.getJSONObject(0)
        // Nominatim returns lat and lon as strings; unparseable values yield null.
        val lat = o.optString("lat").toDoubleOrNull() ?: return null
        val lon = o.optString("lon").toDoubleOrNull() ?: return null
        return lat to lon
    }

    /**
     * The JSON snapshot is built under the cache lock and written outside it; write errors are
     * ignored, so the file can lag behind memory.
     */
    private fun save() {
        try {
            val o = JSONObject()
            synchronized(cache) {
                for ((k, v) in cache)
                    o.put(k.toString(), JSONObject().put("c", v.call).put("n", v.name)
                        .put("t", v.city).put("l", v.country)
                        .put("la", v.lat).put("lo", v.lon))
            }
            file.writeText(o.toString())
        } catch (_: Exception) {}
    }

    /* ---------- komplette Datenbank (radioid.net user.csv) ---------- */
    // Gesamtstand lokal: loest Kennungen auch ohne Netz auf

    private val fullFile = File(ctx.filesDir, "calldb.sqlite")
    /**
     * Opened lazily, kept open between queries, and null after deleteFull or an import swap.
     */
    private var full: SQLiteDatabase? = null
    private val fullLock = Object()

    private fun openFull(): SQLiteDatabase? = synchronized(fullLock) {
        // If opening fails, the error is logged and null returned, so each later call tries again.
        full ?: if (fullFile.exists()) try {
            SQLiteDatabase.openDatabase(fullFile.path, null, SQLiteDatabase.OPEN_READONLY)
                .also { full = it }
        } catch (e: Exception) {
            DebugLog.log("Nummerndatenbank: Liste nicht lesbar (${e.message})"); null
        } else null
    }

    private fun fromFull(id: Int): Entry? {
        // The list table holds only DMR IDs, so offset NXDN IDs skip it.
        if (id >= NXDN_OFF) return null
        val db = openFull() ?: return null
        db.rawQuery("SELECT call, name, city, country FROM users WHERE id = ?",
            arrayOf(id.toString())).use { c ->
            if (!c.moveToFirst()) return null
            return Entry(c.getString(0), c.getString(1), c.getString(2), c.getString(3))
        }
    }

    /**
     * Checks only that the file exists, not that it opens.
     */
    fun hasFull(): Boolean = fullFile.exists()

    fun fullStatus(): String {
        val db = openFull() ?: return "nicht geladen"
        return try {
            // "%,d" with Locale.GERMANY groups with dots, e.g. 245000 shows as 245.000; a missing
            // meta row leaves the date empty.
            val n = db.rawQuery("SELECT COUNT(*) FROM users", null).use { c ->
                if (c.moveToFirst()) c.getLong(0) else 0L }
            val d = db.rawQuery("SELECT v FROM meta WHERE k='date'", null).use { c ->
                if (c.moveToFirst()) c.getString(0) else "" }
            "%,d Einträge · Stand %s".format(java.util.Locale.GERMANY, n, d)
        } catch (e: Exception) { "Liste defekt (${e.message})" }
    }

    /**
     * The handle is closed and cleared under the lock, so the next openFull finds no file instead
     * of a stale handle.
     */
    fun deleteFull() {
        synchronized(fullLock) {
            try { full?.close() } catch (_: Exception) {}
            full = null
        }
        fullFile.delete()
        DebugLog.log("Nummerndatenbank: komplette Liste gelöscht")
    }

    /** Lädt user.csv und baut die lokale DB. Liefert Status-Text. */
    fun importFull(progress: (String) -> Unit): String {
        // The import builds into a .tmp file and replaces the list only on success, so an existing
        // list stays usable during and after a failed import.
        val tmp = File(fullFile.path + ".tmp")
        tmp.delete()
        var db: SQLiteDatabase? = null
        return try {
            progress("Verbinde mit radioid.net …")
            val con = URL(FULL_URL).openConnection() as HttpURLConnection
            con.connectTimeout = 10000; con.readTimeout = 30000
            con.setRequestProperty("User-Agent", UA)
            if (con.responseCode != 200) { tmp.delete(); return "radioid.net antwortet HTTP ${con.responseCode}" }
            // contentLength is -1 when unknown; progress then shows counts without a percentage.
            val total = con.contentLength.toLong()
            db = SQLiteDatabase.openOrCreateDatabase(tmp, null)
            db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, call TEXT, name TEXT, city TEXT, country TEXT)")
            db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT)")
            val ins = db.compileStatement("INSERT OR REPLACE INTO users VALUES (?,?,?,?,?)")
            var n = 0L; var bytes = 0L; var lastReport = 0L
            db.beginTransaction()
            con.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    // Counts characters plus one per newline as an approximation of downloaded
                    // bytes for the percentage.
                    bytes += line.length + 1
                    // The header is skipped only while no row has been inserted yet.
                    if (n == 0L && line.startsWith("RADIO_ID")) continue   // Kopfzeile
                    val f = splitCsv(line)
                    // Lines without a numeric first field are skipped and not counted.
                    val id = f.getOrNull(0)?.trim()?.toIntOrNull() ?: continue
                    ins.clearBindings()
                    // Uses CSV columns 0, 1, 2, 4 and 6; columns 3 and 5 are ignored.
                    ins.bindLong(1, id.toLong())
                    ins.bindString(2, f.getOrNull(1)?.trim() ?: "")   // CALLSIGN
                    ins.bindString(3, f.getOrNull(2)?.trim() ?: "")   // FIRST_NAME
                    ins.bindString(4, f.getOrNull(4)?.trim() ?: "")   // CITY
                    ins.bindString(5, f.getOrNull(6)?.trim() ?: "")   // COUNTRY
                    ins.executeInsert()
                    // Commits every 5000 rows and reports at most every 700 ms, checked only at
                    // those boundaries; e.g. 50000 rows after 1,000,000 of 4,000,000 bytes shows
                    // "50.000 Einträge · 25 %".
                    if (++n % 5000 == 0L) {
                        db.setTransactionSuccessful(); db.endTransaction(); db.beginTransaction()
                        val now = System.currentTimeMillis()
                        if (now - lastReport > 700) {
                            lastReport = now
                            progress(if (total > 0)
                                "%,d Einträge · %d %%".format(java.util.Locale.GERMANY, n,
                                    (bytes * 100 / total).coerceIn(0, 100))
                            else "%,d Einträge".format(java.util.Locale.GERMANY, n))
                        }
                    }
                }
            }
            // The import date goes into meta, where fullStatus reads it.
            db.execSQL("INSERT OR REPLACE INTO meta VALUES ('date', ?)",
                arrayOf(SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date())))
            db.setTransactionSuccessful(); db.endTransaction()
            db.close(); db = null
            // Fewer than 1000 rows is treated as a truncated download, and the previous list is
            // kept.
            if (n < 1000) { tmp.delete(); return "Liste unvollständig ($n Zeilen) — nicht übernommen" }
            // Closing the old handle, deleting the file and renaming tmp all happen under the
            // lock, so openFull waits until the new file is in place.
            synchronized(fullLock) {
                try { full?.close() } catch (_: Exception) {}
                full = null
                fullFile.delete()
                if (!tmp.renameTo(fullFile)) { tmp.delete(); return "Datei konnte nicht abgelegt werden" }
            }
            DebugLog.log("Nummerndatenbank: komplette Liste geladen ($n Einträge)")
            "%,d Einträge geladen".format(java.util.Locale.GERMANY, n)
        } catch (e: Exception) {
            DebugLog.log("Nummerndatenbank: Laden fehlgeschlagen (${e.javaClass.simpleName}: ${e.message})")
            "Fehler: ${e.javaClass.simpleName} ${e.message ?: ""}".trim()
        } finally {
            // After an exception mid-import this ends the open transaction without success, closes
            // the database and deletes tmp; after a successful rename tmp no longer exists.
            try { if (db != null && db.inTransaction()) db.endTransaction() } catch (_: Exception) {}
            try { db?.close() } catch (_: Exception) {}
            tmp.delete()
        }
    }

    /**
     * Splits on commas outside double quotes, drops the quote characters and turns a doubled quote
     * inside quotes into one, e.g. a,"b,c","d""e" gives a | b,c | d"e.
     */
    private fun splitCsv(line: String): List<String> {
        val out = ArrayList<String>(8)
        val sb = StringBuilder()
        var q = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '"' && q && i + 1 < line.length && line[i + 1] == '"' -> { sb.append('"'); i++ }
                c == '"' -> q = !q
                c == ',' && !q -> { out.add(sb.toString()); sb.setLength(0) }
                else -> sb.append(c)
            }
            i++
        }
        // The last field is always added, so an empty line gives one empty field and a trailing
        // comma gives a trailing empty field.
        out.add(sb.toString())
        return out
    }

    companion object {
        private const val UA = "JaYTrX-App (Amateurfunk)"
        /**
         * NXDN IDs are shifted by this offset so both ID spaces share one Int key range in the
         * cache.
         */
        const val NXDN_OFF = 100_000_000
        const val FULL_URL = "https://radioid.net/static/user.csv"
    }
}
