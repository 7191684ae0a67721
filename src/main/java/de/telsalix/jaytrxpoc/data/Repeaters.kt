/*
 * Keeps an in-memory repeater list that is fetched as JSON over HTTPS on a background thread, and
 * returns it sorted by distance from a given position. Callers call ensureLoaded repeatedly with
 * the current time. It limits fetches using lastTry and lastFetch, and it does nothing while a
 * fetch is already running. nearby reads whichever list is current and uses AprsStore.distKm for
 * the distances. All state is volatile so that writes from the fetch thread become visible to
 * callers on other threads.
 */
package de.telsalix.jaytrxpoc.data

import android.util.Log
import java.net.HttpURLConnection
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Repeater-Liste — Quelle: dashboard.fm-funknetz.de/repeater.json.
 *
 * Nur Funknetz-Calls (DB0*, DM0*, DO0*) mit gültigen Koordinaten werden übernommen.
 */
object Repeaters {

    data class Rptr(
        val call: String,
        val lat: Double,
        val lon: Double,
        val rx: Double,
        val tx: Double,
        val tg: Int,
        val name: String,
    )

    /** Repeater mit berechneter Entfernung zum Standort. */
    data class Near(val r: Rptr, val km: Double)

    /**
     * The fetch thread replaces this list as a whole and never changes it in place, so readers see
     * either the old list or the new one.
     */
    @Volatile private var list: List<Rptr> = emptyList()
    @Volatile private var updatedStamp: String = ""
    @Volatile private var loading = false
    @Volatile private var lastTry = 0L
    @Volatile private var lastFetch = 0L

    private const val URL = "https://dashboard.fm-funknetz.de/repeater.json"
    private const val REFRESH_MS = 60L * 60 * 1000
    private const val RETRY_MS = 5L * 60 * 1000

    fun isEmpty(): Boolean = list.isEmpty()
    fun updated(): String = updatedStamp

    private fun isFunknetzRepeater(call: String): Boolean {
        val c = call.uppercase()
        return c.startsWith("DB0") || c.startsWith("DM0") || c.startsWith("DO0")
    }

    /** Alle Repeater mit gültigen Koordinaten + Entfernung, nächster zuerst. */
    fun nearby(myLat: Double, myLon: Double): List<Near> {
        // A position of exactly 0,0 is treated as having no location, so the method returns
        // nothing rather than distances from that point.
        if (myLat == 0.0 && myLon == 0.0) return emptyList()
        return list
            .map { Near(it, AprsStore.distKm(myLat, myLon, it.lat, it.lon)) }
            .sortedBy { it.km }
    }

    /** Lädt (asynchron) die Repeater-Liste — höchstens alle 60 Min. neu, nach einem Versuch frühestens wieder nach 5 Min. */
    fun ensureLoaded(nowMs: Long) {
        if (loading) return
        // Example: after a successful load at 0 min, a call at 30 min returns here, and a call at
        // 61 min goes on to the retry check.
        if (list.isNotEmpty() && nowMs - lastFetch < REFRESH_MS) return
        if (nowMs - lastTry < RETRY_MS) return
        // This is set before the thread starts, so a failed attempt also waits RETRY_MS before the
        // next try.
        lastTry = nowMs
        loading = true
        thread(start = true) {
            try {
                val conn = java.net.URL(URL).openConnection() as HttpURLConnection
                conn.setRequestProperty("User-Agent", "jaytrxPoc/0.1")
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val root = JSONObject(body)
                val stamp = root.optString("updated", "")
                // If the stamp has not changed, the list is kept without parsing and the 60-minute
                // window starts again.
                if (stamp.isNotEmpty() && stamp == updatedStamp && list.isNotEmpty()) {
                    lastFetch = nowMs
                    return@thread
                }
                val arr = root.optJSONArray("repeaters")
                val out = ArrayList<Rptr>()
                if (arr != null) for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val call = o.optString("call", "").trim()
                    if (call.isBlank() || !isFunknetzRepeater(call)) continue
                    out.add(
                        Rptr(
                            call = call,
                            lat = o.optDouble("lat", Double.NaN),
                            lon = o.optDouble("lon", Double.NaN),
                            rx = o.optDouble("rx", 0.0),
                            tx = o.optDouble("tx", 0.0),
                            tg = o.optInt("tg", 0),
                            name = o.optString("name", "").trim(),
                        )
                    )
                }
                // Missing coordinates default to NaN, so entries without a valid lat or lon are
                // dropped here.
                list = out.filter { !it.lat.isNaN() && !it.lon.isNaN() }
                updatedStamp = stamp
                lastFetch = nowMs
                Log.i("jaytrxPoc", "Repeater-Liste geladen: ${list.size} (updated=$stamp)")
            } catch (e: Exception) {
                // On failure the previous list and stamp stay in place.
                Log.w("jaytrxPoc", "Repeater-Liste laden fehlgeschlagen: ${e.message}")
            } finally {
                // Cleared in finally so that an exception does not block all later loads.
                loading = false
            }
        }
    }
}
