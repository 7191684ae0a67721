/*
 * Switches the UiManager to talkgroup tg and updates shared state around it. It arms or cancels
 * the private-TG bailout and ends a private call whose TG is left. It then refreshes the hold and
 * receive fields, announces the change, schedules presence and renders.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.data.Tgdb

internal class TgChangedAction(
    private val tg: Int,
    private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        // Taken before activeTg is overwritten, so only a real change resets the transmit and
        // receive flags.
        val changed = tg != manager. activeTg
        manager.activeTg = tg
        // Auf private TG ohne Einzelruf -> nach kurzer Zeit zurueck
        if (tg > 0 && Tgdb.isPrivateCallTg(tg) && manager.privateCallPeer.isBlank()) {
            val back = if (manager.privateCallPrevTg >= 1) manager.privateCallPrevTg else 0
            // Removing first leaves at most one bailout pending. It targets the previous TG if
            // that is at least 1, else 0.
            manager.ui.removeCallbacks(manager.privCallBailout)
            manager.privCallBailoutTo = back
            manager.ui.postDelayed(manager.privCallBailout, 6000)
        } else {
            manager.ui.removeCallbacks(manager.privCallBailout)
        }
        // Einzelruf beenden, sobald die private TG verlassen wird.
        if (manager.privateCallPeer.isNotBlank() && manager.privateCallTg != 0
            && tg != manager.privateCallTg
        ) {
            DebugLog.log("Einzelruf: private TG verlassen (jetzt ${manager.tgLog(tg)}) -> beenden")
            manager.clearPrivateCall("beendet")
        }
        if (manager.holdMode && tg >= 1) manager. heldTgLock = tg
        if (changed) { manager. txedOnCurrentTg = false; manager. rxActive = false; manager. rxCall = "" }
        manager. updateActiveTgFilter()
        // TG 0 also clears the held TG and, outside list browsing, resets the top to scanTop().
        if (tg == 0) {
            manager. heldCall = ""; manager. heldTg = 0
            if (!manager .isBrowsingList()) manager .setTop(manager .scanTop())
        } else if (tg != manager .heldTg) {
            manager. heldCall = ""; manager. heldTg = 0
        }
        if (manager.state. announceCall && manager.privateCallPeer.isBlank())
            manager.announceTgChange(tg)
        manager. presenceSoon()
        manager. render()
    }
}
