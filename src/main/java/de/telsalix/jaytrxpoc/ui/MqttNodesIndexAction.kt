package de.telsalix.jaytrxpoc.ui

/**
 * Node-Verzeichnis vom Server: welche Calls sind gerade online?
 * Erster Stand = Baseline, kein Alarm.
 */
internal class MqttNodesIndexAction(
    private val calls: List<String>,
    private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        // Normalizes to trimmed uppercase, drops blanks, and lets the set collapse duplicates.
        val now = HashSet<String>(calls.size)
        for (call in calls) {
            val c = call.trim().uppercase()
            if (c.isNotEmpty()) now.add(c)
        }
        val tNow = System.currentTimeMillis()
        // The first index only records times, so buddies already online raise no alert.
        val firstIndex = manager.buddyBaselinePending
        manager.buddyBaselinePending = false
        // Offline→online-Übergänge der Buddys melden.
        // Den Zeitpunkt des letzten Sehens merken.
        for (call in now) {
            if (!manager.isBuddyClient(call)) continue
            val last = manager.buddyLastSeenAt[call]
            // A buddy never seen before counts as offline indefinitely, so it alerts once the
            // baseline has passed.
            val offlineMs = if (last == null) Long.MAX_VALUE else tNow - last
            manager.buddyLastSeenAt[call] = tNow
            if (!firstIndex && offlineMs >= manager.BUDDY_OFFLINE_GRACE_MS) {
                manager.buddyOnlineAlert(call, 0)
            }
        }
        // onlineNow is replaced wholesale; calls absent from this index drop out.
        manager.onlineNow = now
        if (manager.top == UiManager.Top.BUDDY) manager.render()
    }
}
