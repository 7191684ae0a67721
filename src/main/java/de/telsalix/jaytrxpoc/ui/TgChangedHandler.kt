package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.data.Tgdb

/**
 * Applies a TG change. `changed` is taken before activeTg is overwritten, because the per-TG reset
 * below depends on it.
 */
class TgChangedHandler(private val tg: Int, private val owner: UiManager) : () -> Unit {
    
    override fun invoke() {
        val changed = tg != owner.activeTg
        owner.activeTg = tg
        // Einzelruf-Watchdog: private TG steht, aber kein Peer kommt an -> nach 6 Sekunden aufräumen
        if (tg > 0 && Tgdb.isPrivateCallTg(tg) && owner.privateCallPeer.isBlank()) {
            // Only a positive previous TG is a bailout target, otherwise 0.
            val back = if (owner.privateCallPrevTg >= 1) owner.privateCallPrevTg else 0 // wohin bei Abbruch
            // Remove first, so each new private TG restarts one 6-second watchdog instead of
            // adding another.
            owner.ui.removeCallbacks(owner.privCallBailout); owner.privCallBailoutTo = back; owner.ui.postDelayed(owner.privCallBailout, 6000)
        } else owner.ui.removeCallbacks(owner.privCallBailout)
        // Einzelruf beendet, wenn die private TG verlassen wurde
        if (owner.privateCallPeer.isNotBlank() && owner.privateCallTg != 0 && tg != owner.privateCallTg) {
            DebugLog.log("Einzelruf: private TG verlassen (jetzt ${owner.tgLog(tg)}) -> beenden")
            owner.clearPrivateCall("beendet")
        }
        // Im Haltemodus die neue TG als gehaltene TG merken
        if (owner.holdMode && tg >= 1) owner.heldTgLock = tg
        // Tx/Rx gelten pro TG — nur bei echtem Wechsel zurücksetzen
        if (changed) { owner.txedOnCurrentTg = false; owner.rxActive = false; owner.rxCall = "" }
        owner.updateActiveTgFilter()
        // Keine TG: gehaltenen Eintrag verwerfen, außer beim Blättern in einer Liste zur Scan-Ansicht
        if (tg == 0) { owner.heldCall = ""; owner.heldTg = 0; if (!owner.isBrowsingList()) owner.setTop(owner.scanTop()) }
        // Andere TG: gehaltener Eintrag ist nicht mehr gültig
        else if (tg != owner.heldTg) { owner.heldCall = ""; owner.heldTg = 0 }
        // TG-Wechsel ansagen, außer während eines Einzelrufs
        if (owner.state.announceCall && owner.privateCallPeer.isBlank()) owner.announceTgChange(tg)
        owner.publishPresence("online")   // neue TG -> online melden
        owner.render()
    }
}
