package de.telsalix.jaytrxpoc.data

/**
 * Reine In-Memory-Monitor:
 *  - LIVE  = aktuelle Talker pro Talkgruppe
 *  - HEARD = jüngst gehörte Stationen (aktuelles Fenster), neueste oben, ohne Duplikate
 */
class MonitorStore {
    /**
     * Insertion order is kept, so a restart on a known TG keeps its slot in liveRowsStable.
     */
    private val liveByTg = LinkedHashMap<Int, LiveTalker>()
    private val heardList = ArrayDeque<HeardEntry>()

    private val IDLE_DROP_MS = 5_000L        // Live-Punkt nach Talk-End noch 5 s zeigen
    private val ACTIVE_STALE_MS = 180_000L   // aktiver Talker ohne Stop -> abräumen
    private val HEARD_MAX = 50               // Kurzzeitpuffer: nur das "was gerade los ist"

    @Synchronized
    fun liveStart(tg: Int, call: String, now: Long) {
        val t = liveByTg[tg]
        if (t == null) liveByTg[tg] = LiveTalker(tg, call, true, now, 0)
        else { t.call = call; t.active = true; t.startedAt = now; t.stoppedAt = 0 }
    }

    @Synchronized
    fun liveStop(tg: Int, call: String, now: Long) {
        val t = liveByTg[tg]
        // A blank stop call keeps the start call. A stop without a prior start adds a dimmed row
        // that prune drops after IDLE_DROP_MS.
        if (t != null) { t.active = false; t.stoppedAt = now; if (call.isNotBlank()) t.call = call }
        else liveByTg[tg] = LiveTalker(tg, call, false, now, now)
    }

    /** dmr = Quelle DMR-BS; bleibt als Merkmal erhalten. */
    @Synchronized
    fun addHeard(tg: Int, call: String, now: Long, dmr: Boolean = false) {
        if (call.isBlank() || tg <= 0) return
        // The same call may be listed twice, once per DMR flag; a same-mode entry is replaced and
        // moves to the top.
        val key = CallNames.normalize(call)
        // nur echte Duplikate (gleiches Call) im selben Modus unterdrücken
        heardList.removeAll { CallNames.normalize(it.call) == key && it.dmr == dmr }
        heardList.addFirst(HeardEntry(call, CallNames.firstName(call) ?: "", tg, now, dmr))
        while (heardList.size > HEARD_MAX) heardList.removeLast()
    }

    /** Periodisches Aufräumen: abgelaufene/hängende LIVE-Einträge entfernen oder ausgrauen. */
    @Synchronized
    fun prune(now: Long) {
        val it = liveByTg.values.iterator()
        while (it.hasNext()) {
            // A talker started at 0 and pruned at 181000 goes dimmed, then is removed by the first
            // prune after 186000.
            val t = it.next()
            // "on" ohne zeitnahes "off" (z.B. verpasst) -> nicht ewig rot
            if (t.active && now - t.startedAt > ACTIVE_STALE_MS) { t.active = false; t.stoppedAt = now }
            // A row dimmed as stale survives this pass, since now - stoppedAt is 0 here.
            if (!t.active && t.stoppedAt > 0 && now - t.stoppedAt > IDLE_DROP_MS) it.remove()
        }
    }

    /** aktive zuerst (neueste oben), danach die kurz gehaltenen gedimmten */
    @Synchronized
    fun liveRows(): List<LiveTalker> {
        val act = liveByTg.values.filter { it.active }.sortedByDescending { it.startedAt }
        val rest = liveByTg.values.filter { !it.active }.sortedByDescending { it.stoppedAt }
        // Copies are taken under the lock, so callers cannot change stored talkers.
        return (act + rest).map { it.copy() }
    }

    /** stabile Reihenfolge (Einfügereihenfolge), kein Springen */
    @Synchronized
    fun liveRowsStable(): List<LiveTalker> = liveByTg.values.map { it.copy() }

    @Synchronized
    fun activeCount(): Int = liveByTg.values.count { it.active }

    @Synchronized
    fun heard(limit: Int = HEARD_MAX): List<HeardEntry> = heardList.take(limit).toList()

    /** jüngst gehörte Einträge nur aus bestimmten Talkgruppen */
    @Synchronized
    fun recentInTgs(tgs: Set<Int>, limit: Int): List<HeardEntry> =
        heardList.filter { it.tg in tgs }.take(limit).toList()

    /** jüngst gehörte Einträge einer Talkgruppe */
    @Synchronized
    fun heardOnTg(tg: Int, limit: Int = HEARD_MAX): List<HeardEntry> =
        heardList.filter { it.tg == tg }.take(limit).toList()

    /** Call aktuell live? -> den LiveTalker liefern (sonst null) */
    @Synchronized
    fun activeTalkerFor(call: String): LiveTalker? {
        val k = CallNames.normalize(call)
        // If the call is active on several TGs, the earliest-inserted TG wins.
        return liveByTg.values.firstOrNull { it.active && CallNames.normalize(it.call) == k }?.copy()
    }

    /** wer spricht gerade auf dieser TG? */
    @Synchronized
    fun activeTalkerOnTg(tg: Int): String? {
        val t = liveByTg[tg] ?: return null
        return if (t.active && t.call.isNotBlank()) t.call else null
    }

    /** letzter Empfang desselben Calls */
    @Synchronized
    fun lastHeardOf(call: String): HeardEntry? {
        val k = CallNames.normalize(call)
        // Newest match of either DMR flag, since entries are added at the front.
        return heardList.firstOrNull { CallNames.normalize(it.call) == k }
    }

    @Synchronized
    fun clear() { liveByTg.clear(); heardList.clear() }
}
