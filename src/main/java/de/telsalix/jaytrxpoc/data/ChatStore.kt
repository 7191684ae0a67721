package de.telsalix.jaytrxpoc.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Chat history, persisted so everything the user saw (sent + received)
 * can be reviewed in-app. A JSON file on internal storage (no DB
 * dependency). Peers map to conversations: the "group" peer for the
 * mesh group chat, or the other callsign for a direct message.
 */
object ChatStore {

    const val GROUP = "group"

    data class Msg(
        val peer: String,      // GROUP for the group chat, else the counterparty callsign
        val from: String,      // the displayed sender (your callsign for outgoing)
        val text: String,
        val time: String,
        val msgId: String,
        val mine: Boolean,
        val at: Long,
        var read: Boolean = false,   // set once a read receipt arrives
        var readBy: String = "",     // recipient of the latest read receipt
        var readTime: String = "",   // time of the latest read receipt
        var readCount: Int = 0,      // how many read receipts arrived
        var pending: Boolean = false, // an outgoing direct message not yet delivered
        val image: String = ""       // optional image (Base64) shown inline, empty when none
    )

    private const val MAX = 800

    // in-memory store, populated from the persisted JSON in init().
    private val all = ArrayList<Msg>()
    private val seen = HashSet<String>()
    private var loaded = false
    @Volatile private var file: File? = null

    /** Notify when a NEW incoming (not-mine) message is stored — for notifications. */
    @Volatile var onIncoming: ((Msg) -> Unit)? = null

    @Synchronized
    fun init(ctx: Context) {
        file = File(ctx.filesDir, "chat.json")
        // The file is re-pointed on every call, but history is read from disk only on the first.
        if (loaded) return
        loaded = true
        load()
    }

    /** Add a message. Dedupes by msgId when present; drops the oldest
     *  messages beyond MAX. */
    @Synchronized
    fun add(msg: Msg): Boolean {
        // Messages with a blank msgId are never deduped; every such add is stored.
        if (msg.msgId.isNotBlank()) {
            if (!seen.add(msg.msgId)) return false
        }
        all.add(msg)
        while (all.size > MAX) {
            val dropped = all.removeAt(0)
            // The evicted id leaves the seen set, so a message with that id is accepted again if
            // it arrives later.
            seen.remove(dropped.msgId)
        }
        save()
        if (!msg.mine) {
            // This runs while the store's monitor is held, so the callback must not block on
            // another thread that is calling into ChatStore.
            onIncoming?.invoke(msg)
        }
        return true
    }

    /** Conversations: peer -> last message, newest first. */
    @Synchronized
    fun conversations(): List<Pair<String, Msg>> {
        return all.groupBy { it.peer }
            .map { entry: Map.Entry<String, List<Msg>> -> entry.key to entry.value.maxByOrNull { it.at }!! }
            .sortedByDescending { pair: Pair<String, Msg> -> pair.second.at }
    }

    @Synchronized
    fun messagesFor(peer: String): List<Msg> {
        return all.filter { it.peer == peer }.sortedBy { it.at }
    }

    /** Read receipt: mark the first own message with [msgId] as read by [by]
     *  at [time] and count the receipt. Returns false if no such message. */
    @Synchronized
    fun markRead(msgId: String, by: String, time: String): Boolean {
        val m = all.firstOrNull { it.msgId == msgId && it.mine } ?: return false
        m.read = true
        m.readBy = by
        m.readTime = time
        // Every receipt counts, so a receipt that arrives twice for one message gives readCount 2.
        m.readCount = m.readCount + 1
        save()
        return true
    }

    /** Messages still marked pending, oldest first. */
    @Synchronized
    fun pending(): List<Msg> = all.filter { it.pending }.sortedBy { it.at }

    /** Re-save, e.g. after mutating a pending flag from outside. */
    fun persist() = save()

    @Synchronized
    fun clear(peer: String? = null) {
        // Only a full clear empties the seen set; after a per-peer clear, add still rejects the
        // removed ids.
        if (peer == null) { all.clear(); seen.clear() } else all.removeAll { it.peer == peer }
        save()
    }

    @Synchronized
    private fun save() {
        // Before init this is a no-op, so nothing is written to disk.
        val f = file ?: return
        try {
            val arr = JSONArray()
            for (m in all) {
                arr.put(JSONObject().apply {
                    put("peer", m.peer)
                    put("from", m.from)
                    put("text", m.text)
                    put("time", m.time)
                    put("msgId", m.msgId)
                    put("mine", m.mine)
                    put("at", m.at)
                    put("read", m.read)
                    put("readBy", m.readBy)
                    put("readTime", m.readTime)
                    put("readCount", m.readCount)
                    put("pending", m.pending)
                    put("image", m.image)
                })
            }
            // Written beside the file and renamed over it, so a crash mid-write leaves the old history.
            File(f.path + ".tmp").apply { writeText(arr.toString()); renameTo(f) }
        } catch (_: Exception) { }
    }

    @Synchronized
    private fun load() {
        val f = file ?: return
        all.clear(); seen.clear()
        if (!f.exists()) return
        try {
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val m = Msg(
                    o.optString("peer", GROUP), o.optString("from", ""), o.optString("text", ""),
                    o.optString("time", ""), o.optString("msgId", ""), o.optBoolean("mine", false),
                    o.optLong("at", 0L), o.optBoolean("read", false),
                    o.optString("readBy", ""), o.optString("readTime", ""),
                    o.optInt("readCount", 0), o.optBoolean("pending", false),
                    o.optString("image", ""))
                if (m.msgId.isNotBlank()) {
                    val added = seen.add(m.msgId)
                    // A duplicate id in the file keeps the first occurrence.
                    if (!added) continue
                }
                all.add(m)
            }
        } catch (_: Exception) { }
    }
}
