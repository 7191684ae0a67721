package de.telsalix.jaytrxpoc.ui

/**
 * MQTT-Sprecher Start/Stopp: Live-Liste aktualisieren.
 * TG <= 0 oder ein leerer Call werden ignoriert.
 */
internal class MqttTalkerAction(
    private val tg: Int,
    private val call: String,
    private val start: Boolean,
    private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        if (tg <= 0 || call.isBlank()) return
        // One timestamp is shared by the live list and the buddy record, so both agree.
        val now = System.currentTimeMillis()
        if (start) manager.store.liveStart(tg, call, now)
        else manager.store.liveStop(tg, call, now)
        // Ein Buddy spricht: Meldung + als gehört vermerken.
        if (start && manager.isBuddy(call)) {
            manager.buddyAlert(call, tg)
            manager.recordBuddyHeard(call, tg, now)
        }
        if (manager.top == UiManager.Top.LIVE ||
                        manager.top == UiManager.Top.BUDDY) manager.render()
    }
}
