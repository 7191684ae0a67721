package de.telsalix.jaytrxpoc.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AprsMessages {

    data class Msg(
        val peer: String,
        val text: String,
        val msgNo: String?,
        val at: Long,
        val incoming: Boolean,
        @Volatile var acked: Boolean = false,
        // Lesestatus für Eingang. Beim Laden gelten Einträge ohne "read"-Feld
        // als gelesen, damit sie nicht fälschlich als ungelesen zählen.
        @Volatile var read: Boolean = false
    )

    private val msgs = CopyOnWriteArrayList<Msg>()
    private var file: File? = null
    private const val MAX = 500
    private const val DEDUP_WINDOW = 5 * 60 * 1000L

    fun init(ctx: Context) {
        file = File(ctx.applicationContext.filesDir, "aprs_msgs.json")
        load()
    }

    private fun load() {
        val f = file ?: return
        try {
            if (!f.exists()) return
            val arr = JSONArray(f.readText())
            // Clearing happens only once the file exists and parses; a bad entry is skipped and
            // the entries after it are still read.
            msgs.clear()
            for (i in 0 until arr.length()) try {
                val o = arr.getJSONObject(i)
                msgs.add(
                    Msg(
                        peer = o.getString("peer"),
                        text = o.getString("text"),
                        msgNo = o.optString("msgNo", "").ifBlank { null },
                        at = o.getLong("at"),
                        incoming = o.getBoolean("incoming"),
                        acked = o.optBoolean("acked", false),
                        read = o.optBoolean("read", true)
                    )
                )
            } catch (_: Exception) { }
        } catch (_: Exception) { }
    }

    // Eigener Single-Thread-Executor: der Snapshot wird im Aufrufer-Thread
    // erzeugt, nur das File-Write läuft auf dem Worker.
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "aprs-msg-io").apply { isDaemon = true }
    }

    private fun save() {
        val f = file ?: return
        // Keeps the 500 newest by timestamp. Without init this returns and changes stay in memory
        // only.
        val snapshot = msgs.sortedBy { it.at }.takeLast(MAX)
        io.execute {
            try {
                val arr = JSONArray()
                for (m in snapshot) {
                    arr.put(JSONObject().apply {
                        put("peer", m.peer)
                        put("text", m.text)
                        // Null is stored as an empty string; load turns a blank value back into
                        // null.
                        put("msgNo", m.msgNo ?: "")
                        put("at", m.at)
                        put("incoming", m.incoming)
                        put("acked", m.acked)
                        put("read", m.read)
                    })
                }
                // Written beside the file and renamed over it, so a crash mid-write leaves the old list.
                File(f.path + ".tmp").apply { writeText(arr.toString()); renameTo(f) }
            } catch (_: Exception) { }
        }
    }

    // Meldung NUR wenn die Nachricht wirklich neu ist (nicht gededuped),
    // damit ein Doppelempfang keinen doppelten Hinweis triggert.
    fun addIncoming(from: String, text: String, msgNo: String?, now: Long): Boolean {
        // Peers are uppercased here and in every lookup, so matching ignores case.
        val peer = from.uppercase()
        // Dedupe: gleicher Peer und innerhalb 5 Min gleiche Nummer (falls vorhanden), sonst gleicher Text
        val dup = msgs.any {
            // Example: with now = 600000, an entry at 400000 is 200000 ms old and counts as a
            // duplicate; one at 200000 is 400000 ms old and does not.
            it.incoming && it.peer == peer && (now - it.at) < DEDUP_WINDOW &&
                (if (msgNo != null) it.msgNo == msgNo else it.text == text)
        }
        if (dup) return false
        val msg = Msg(peer, text, msgNo, now, true)
        msgs.add(msg)
        trim(); save()
        // Runs on the caller's thread after the write has been queued.
        onIncoming?.invoke(msg)
        return true
    }

    // Ausgang: gilt von vornherein als gelesen (read=true).
    fun addOutgoing(to: String, text: String, msgNo: String?, now: Long) {
        msgs.add(Msg(to.uppercase(), text, msgNo, now, false, false, true))
        trim(); save()
    }

    // Anzahl ungelesener Eingänge. Ausgang zaehlt nie.
    fun unreadCount(): Int = msgs.count { it.incoming && !it.read }
    fun markAllRead() {
        var changed = false
        for (m in msgs) if (m.incoming && !m.read) { m.read = true; changed = true }
        if (changed) save()
    }

    // Wird für jede neue, nicht gededupte Eingangsnachricht aufgerufen
    @Volatile
    var onIncoming: ((Msg) -> Unit)? = null

    // ACK erhalten -> gesendete Nachricht als bestaetigt markieren
    fun markAcked(peer: String, msgNo: String) {
        var changed = false
        val p = peer.uppercase()
        for (m in msgs) {
            if (!m.incoming && m.peer == p && m.msgNo == msgNo && !m.acked) {
                m.acked = true; changed = true
            }
        }
        if (changed) save()
    }

    // Eintrag lokal loeschen (Abgleich über Peer, Text, Zeit und Richtung).
    fun delete(m: Msg) {
        msgs.removeAll {
            // Every entry matching these four fields is removed, not just this instance; number
            // and ACK state are ignored.
            it.peer == m.peer && it.text == m.text && it.at == m.at && it.incoming == m.incoming
        }
        save()
    }

    /**
     * Writes an empty array, so the next load starts empty.
     */
    fun clearAll() { msgs.clear(); save() }

    // neueste zuerst, max `limit`
    fun recent(limit: Int = 200): List<Msg> = msgs.sortedByDescending { it.at }.take(limit)

    // offene Ausgänge seit `since` ohne ACK, chronologisch
    @Synchronized
    fun unackedOutgoing(since: Long): List<Msg> =
        msgs.filter { !it.incoming && it.msgNo != null && !it.acked && it.at >= since }
            .sortedBy { it.at }

    // Thread je Peer, chronologisch
    fun threadOf(peer: String): List<Msg> {
        val p = peer.uppercase()
        return msgs.filter { it.peer == p }.sortedBy { it.at }
    }

    private fun trim() {
        // Removes entries from the front, in insertion order, until at most 500 remain.
        while (msgs.size > MAX) msgs.removeAt(0)
    }
}
