/*
 * Applies one MQTT talker start or stop. It feeds the cube, the live store and live-follow, raises
 * buddy alerts on starts, and renders only the LIVE and BUDDY views.
 */
package de.telsalix.jaytrxpoc.ui

/** Übernimmt einen per MQTT gemeldeten Sprecher-Start/-Stopp. */
internal class MqttTalkerUpdate(
    private val tg: Int, private val call: String,
    private val manager: UiManager, private val start: Boolean,
    private val time: String,
) : () -> Unit {
    override fun invoke() {
        // A report with no TG (zero or negative) or no call is dropped before anything is touched.
        if (tg <= 0 || call.isBlank()) return
        if (manager.state.cubeMode != 0) manager.cube.onTalker(tg, call, start, time)
        val nowMs = System.currentTimeMillis()
        // Start and stop are stamped with the same local clock reading that is later used for the
        // buddy heard entry.
        if (start) manager.store.liveStart(tg, call, nowMs)
        else manager.store.liveStop(tg, call, nowMs)
        // liveFollow is called for both starts and stops; only the buddy alert and the heard entry
        // are limited to starts.
        manager.liveFollow(tg, start)
        if (start && manager.isBuddy(call)) {
            manager.buddyAlert(call, tg)
            manager.recordBuddyHeard(call, tg, nowMs)   // Heard-Historie
        }
        if (manager.top == UiManager.Top.LIVE || manager.top == UiManager.Top.BUDDY) manager.render()
    }
}
