/*
 * Replaces the set of online calls with a freshly reported MQTT index. Calls are trimmed and
 * uppercased into the set, and their last seen spelling is kept in callSpelling. For buddy clients
 * it updates the last-seen times and raises an online alert after a long enough gap. The first
 * index after buddyBaselinePending only sets those times and raises no alerts.
 */
package de.telsalix.jaytrxpoc.ui

/** Übernimmt den per MQTT gemeldeten Index der verbundenen Calls. */
internal class MqttNodesIndexUpdate(
    private val calls: List<String>,
    private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        val now = HashSet<String>(calls.size)
        for (c in calls) {
            val s = c.trim()
            if (s.isEmpty()) continue
            // If two entries differ only in case, they collapse to one set member, and the later
            // spelling overwrites the earlier one in callSpelling.
            now.add(s.uppercase())                 // Set-Mitglied + case-insens. Vergleich
            manager.callSpelling[s.uppercase()] = s // Original-Schreibweise merken
        }
        val timeNow = System.currentTimeMillis()
        val firstLoad = manager.buddyBaselinePending
        // The flag is cleared before the loop, so the first index uses it up even when no buddy is
        // in it.
        manager.buddyBaselinePending = false
        for (u in now) {
            if (manager.isBuddyClient(u)) {
                val prev = manager.buddyLastSeenAt[u]
                // A buddy never seen before gets Long.MAX_VALUE and therefore always passes the
                // grace check. Otherwise the gap is the time between two index reports that both
                // contained the call.
                val offline = if (prev != null) timeNow - prev else Long.MAX_VALUE
                manager.buddyLastSeenAt[u] = timeNow
                if (!firstLoad && offline >= manager.BUDDY_OFFLINE_GRACE_MS)
                    manager.buddyOnlineAlert(u, 0)
            }
        }
        // The whole set is replaced, so calls missing from this index count as offline.
        manager.onlineNow = now
        if (manager.top == UiManager.Top.BUDDY) manager.render()    // ● live aktualisieren
    }
}
