/*
 * Handles a BLOCKED report by disconnecting, clearing the online and receive flags, and deferring
 * reconnects by 30 s; it then redraws and may show a popup.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog

/** Reflector meldet BLOCKED → trennen, Reconnect aufschieben, Popup. */
internal class BlockedAction(
    private val text: String,
    private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        DebugLog.log("Reflector BLOCKED: " + text.take(120))
        // Disconnect errors are swallowed so the state reset below still runs.
        try { manager.controller?.disconnect() } catch (_: Exception) {}
        manager.online = false
        manager.rxActive = false
        val now = System.currentTimeMillis()
        // Reconnect erst nach 30 s wieder versuchen
        manager.reconnectAfter = now + 30_000L
        if (manager.menu.isOpen) manager.menu.closeMenu()
        manager.render()
        // After a popup at time t, another block at t+30 s shows no popup, but one at t+50 s does.
        if (now - manager.lastBlockPopupAt > 45_000L) {
            manager.lastBlockPopupAt = now
            manager.overlay.show("BLOCKED", "Contact the Admin Team",
                green = false, autoHideMs = 10_000L, dismissable = true)
        }
    }
}
