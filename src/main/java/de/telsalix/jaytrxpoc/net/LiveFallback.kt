package de.telsalix.jaytrxpoc.net

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rufzeichen-Fallback je TG aus live.json.
 *
 * live.json wird im Hintergrund geladen (plain java.net)
 * und nie im UI-Thread geblockt.
 */
object LiveFallback {

    private const val LIVE_URL = "https://dashboard.fm-funknetz.de/data/live.json"
    private const val TIMEOUT_MS = 6_000

    /** Mindestabstand zwischen zwei Netz-Refreshes. */
    private const val MIN_GAP_MS = 4_000L
    /** Cache gilt als frisch, solange der letzte Abruf juenger als dieser Wert ist. */
    private const val STALE_MS = 8_000L

    /**
     * Replaced as a whole and never mutated, so a reader always sees one complete map.
     */
    @Volatile private var cache: Map<Int, String> = emptyMap()
    @Volatile private var lastFetch: Long = 0L
    @Volatile private var fetching = false

    /**
     * Bound to the main looper, so onDone runs on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** Rufzeichen fuer TG, oder null wenn live.json das TG nicht (oder leer) enthaelt. */
    fun callForTg(tg: Int): String? = cache[tg]?.takeIf { it.isNotBlank() }

    /** Ob der Cache gerade frisch genug ist. */
    fun isFresh(): Boolean = (System.currentTimeMillis() - lastFetch) < STALE_MS

    /**
     * Stoesst einen asynchronen Nachlade-Vorgang an (max. alle MIN_GAP_MS).
     * [onDone] wird im UI-Thread gerufen, wenn sich der Cache geaendert hat.
     */
    fun refresh(onDone: (() -> Unit)? = null) {
        val now = System.currentTimeMillis()
        // lastFetch is set before the request, so a failed fetch also blocks retries for
        // MIN_GAP_MS and counts as fresh for STALE_MS.
        if (fetching || now - lastFetch < MIN_GAP_MS) return
        fetching = true
        lastFetch = now
        Thread {
            try {
                val conn = URL(LIVE_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")
                val body = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }

                // live.json ist ein ARRAY: [{"tg":"...","call":"...",...}, ...]
                val arr = JSONArray(body)
                val map = HashMap<Int, String>(arr.length())
                for (i in 0 until arr.length()) {
                    val e = arr.optJSONObject(i) ?: continue
                    // Entries without a numeric tg are skipped. If a tg repeats, the later entry
                    // wins.
                    val tg = e.optString("tg").trim().toIntOrNull() ?: continue
                    val call = e.optString("call").trim()
                    if (call.isNotEmpty()) map[tg] = call
                }
                // Map equality compares contents, so onDone is posted only when some TG or call
                // differs.
                val changed = map != cache
                cache = map
                if (changed && onDone != null) ui.post(onDone)
            } catch (_: Exception) {
                // Fehler still ignorieren; der naechste Refresh versucht es erneut.
            } finally {
                // Reset in finally, so an exception never leaves later refreshes blocked.
                fetching = false
            }
        }.apply { isDaemon = true; name = "live-json" }.start()
    }
}
