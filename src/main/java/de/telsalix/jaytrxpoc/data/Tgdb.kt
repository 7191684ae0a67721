package de.telsalix.jaytrxpoc.data

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Talkgroup-Datenbank von fm-funknetz.de: TG-Nummer -> Name.
 */
object Tgdb {

    /**
     * Bereich der Privatcall-TGs: BASE bis BASE + SPAN (exklusiv).
     */
    const val PRIVCALL_TG_BASE = 90000000
    const val PRIVCALL_TG_SPAN = 10000
    const val PRIVCALL_LABEL = "Privatcall"
    /**
     * The upper bound is exclusive: 90000000 through 90009999 match, 90010000 does not.
     */
    fun isPrivateCallTg(tg: Int) = tg >= PRIVCALL_TG_BASE && tg < PRIVCALL_TG_BASE + PRIVCALL_TG_SPAN

    /**
     * Quellen in Reihenfolge; die erste, die eine brauchbare Liste liefert, gewinnt.
     */
    private val URLS = listOf(
        "https://dashboard.fm-funknetz.de/tgdb.php",
        "https://fm-funknetz.de/Download/tgdb_list.txt"
    )
    private const val PREFS = "tgdb_cache"

    private val map = ConcurrentHashMap<Int, String>()
    /**
     * Set only when the map holds at least one entry, from the cache or a fetch.
     */
    @Volatile var loaded = false;  private set
    @Volatile private var loading = false
    @Volatile private var lastFetchAt = 0L   // wann zuletzt erfolgreich geholt (Epoch ms)
    private const val REFRESH_MS = 6L * 3600 * 1000  // alle 6 h im Hintergrund nachziehen

    fun name(tg: Int): String = map[tg] ?: ""
    fun nameOrEmpty(tg: Int): String = map[tg] ?: ""

    /** manueller Eintrag */
    fun put(tg: Int, name: String) { if (name.isNotBlank()) map[tg] = name }

    /** Disk-Cache laden (falls schon mal gefetcht => sofort Namen ohne Netz) */
    fun loadCache(ctx: Context) {
        // Any entry, even one from put, skips the disk cache.
        if (map.isNotEmpty()) return
        try {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val s = p.getString("list", null) ?: return
            // A save under 6 h old lets ensureFresh skip the network.
            lastFetchAt = p.getLong("at", 0)   // fuer die 6-h-Refresh-Planung
            s.split("\n").forEach { line ->
                val i = line.indexOf('='); if (i > 0) {
                    line.substring(0, i).toIntOrNull()?.let { tg -> val nm = line.substring(i + 1); if (nm.isNotBlank()) map[tg] = nm }
                }
            }
            if (map.isNotEmpty()) loaded = true
        } catch (_: Exception) {}
    }

    private fun saveCache(ctx: Context) {
        try {
            // Same tg=name line format that loadCache reads back.
            val s = map.entries.joinToString("\n") { "${it.key}=${it.value}" }
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", s).putLong("at", lastFetchAt).apply()
        } catch (_: Exception) {}
    }

    /**
     * Hintergrund-Refresh: holt die Liste nur, wenn sie aelter als 6 h ist (oder forced).
     * Ruft onDone(anzahl) im Bg-Thread; ist die Liste noch frisch, passiert nichts.
     */
    fun ensureFresh(ctx: Context, force: Boolean = false, onDone: ((Int) -> Unit)? = null) {
        val age = System.currentTimeMillis() - lastFetchAt
        // lastFetchAt 0 means never fetched, so it always loads. Example: fetched 2 h ago, no
        // force, returns and onDone is not called.
        if (!force && lastFetchAt > 0 && age < REFRESH_MS) return
        loadFromUrl(ctx, onDone)
    }

    /** holt die Liste im Hintergrund von den Web-Quellen. onDone(anzahl) danach. */
    fun loadFromUrl(ctx: Context? = null, onDone: ((Int) -> Unit)? = null) {
        // A call during a running load returns at once; its onDone is never called.
        if (loading) return
        loading = true
        val th = Thread {
            var n = 0
            try {
                // erste Quelle, die eine brauchbare Liste liefert, gewinnt
                for (url in URLS) {
                    val body = runCatching {
                        val c = (URL(url).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 6000; readTimeout = 6000; setRequestProperty("User-Agent", "JaYTrXApp")
                        }
                        // A non-200 status or a network error gives null and moves on to the next
                        // URL.
                        try { if (c.responseCode == 200) c.inputStream.bufferedReader().use { it.readText() } else null }
                        finally { c.disconnect() }
                    }.getOrNull() ?: continue
                    n = parse(body)
                    // Only a source with at least one entry stops the loop and updates the
                    // timestamp and cache.
                    if (n > 0) { loaded = true; lastFetchAt = System.currentTimeMillis(); ctx?.let { saveCache(it) }; break }
                }
            } catch (_: Exception) {
            } finally { loading = false }
            // Runs on the loader thread after loading is cleared; n stays 0 if every source
            // failed.
            onDone?.invoke(n)
        }
        th.isDaemon = true; th.name = "tgdb-load"; th.start()
    }

    /**
     * Parst JSON ({"ID": "Name", ...}) oder PHP-Arrays ('TG' => 'Name').
     * Liefert die Anzahl uebernommener Eintraege.
     */
    private fun parse(text: String): Int {
        val t = text.trimStart()
        var added = 0
        // JSON-Variante: {"ID": "Name", ...}
        if (t.startsWith("{")) {
            try {
                val j = JSONObject(t)
                for (k in j.keys()) {
                    val tg = k.toIntOrNull() ?: continue
                    val raw = j.optString(k)
                    // Example: "<b>Ham  Radio</b> " becomes "Ham Radio".
                    val nm = raw.replace(Regex("<[^>]+>"), "").replace(Regex("\\s+"), " ").trim()  // HTML ab, Whitespace glatt
                    if (tg > 0 && nm.isNotBlank()) { map[tg] = nm; added++ }
                }
            } catch (_: Throwable) {}
            // Text starting with '{' never falls back to the PHP pattern.
            return added
        }
        // Matches single-quoted pairs like '262' => 'Name'; other text is ignored.
        val re = Regex("""'(\d+)'\s*=>\s*'([^']*)'""")
        for (m in re.findAll(text)) {
            val tg = m.groupValues[1].toIntOrNull() ?: continue
            val nm = m.groupValues[2].replace(Regex("<[^>]+>"), "").trim().replace(Regex("\\s+"), " ")
            if (tg > 0 && nm.isNotBlank()) { map[tg] = nm; added++ }
        }
        return added
    }


}
