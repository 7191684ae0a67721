/*
 * Processes a talker start or stop on a TG. It updates the SSTV session, the heard lists, the
 * buddy and node data, and the cube. On the active TG it also drives the RX state, the held
 * talker, beeps, announcements, end tones and any pending QSY. A final render follows in every
 * case.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.sstv.SstvSession

/** Verarbeitet einen Sprecher-Start/-Stopp auf einer TG. */
internal class TalkerUpdate(
    private val tg: Int, private val active: Boolean,
    private val call: String, private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        val nowMs = System.currentTimeMillis()
        // SSTV-Session auf dieser TG mitführen
        if (SstvSession.isTg(tg)) {
            // This runs even for a blank call or TG 0 whenever SstvSession claims the TG.
            if (active) SstvSession.talker = call
            else SstvSession.rxEnd()
        }
        // Heard and buddy bookkeeping only happens for starts with a real TG and a non-blank call.
        if (active && tg > 0 && call.isNotBlank()) {
            // Heard-Liste nur für die aktive TG (oder wenn keine aktiv ist)
            if (manager.activeTg == 0 || tg == manager.activeTg) {
                manager.store.addHeard(tg, call, nowMs)
            }
            // Buddy heard entries are kept for every TG, unlike the heard list above.
            manager.recordBuddyHeard(call, tg, nowMs)
            manager.ensureNodeInfo(call)
            // This buddy alert fires only while live mode is off.
            if (!manager.state.liveEnabled && manager.isBuddy(call)) manager.buddyAlert(call, tg)
            if (manager.top == UiManager.Top.LASTHEARD
                || manager.top == UiManager.Top.BUDDY
                || manager.top == UiManager.Top.SCAN) manager.render()    // ● live fortschreiben
        }
        if (manager.state.cubeMode != 0) {
            if (tg > 0 && (tg == manager.activeTg || manager.activeTg == 0))
                // For a stop without a call, the call falls back to the current rxCall so the cube
                // can end the right talker.
                manager.cube.onTalker(tg, call.ifBlank { manager.rxCall }, active, "")
        }
        if (tg == manager.activeTg) {
            if (active) {
                // Starting RX clears the held talker, so the held and current talker never
                // coexist.
                manager.rxActive = true; manager.rxStart = nowMs; manager.rxCall = call
                manager.rxAudioAt = nowMs
                manager.heldCall = ""; manager.heldTg = 0
                if (manager.state.wakeOnRx) manager.noteActivity()
                // nur ins MAIN-Display springen, wenn weder Tastatur noch Listenansicht offen ist
                if (!manager.keyboard.isOpen() && (!manager.isBrowsingList()
                        || manager.top == manager.scanTop())) manager.setTop(UiManager.Top.MAIN)
                // eigenes Sprechen löst weder Beep, Ansage noch Benachrichtigung aus
                val ownDebounce = manager.txActive || manager.isOwnCall(call)
                // The beep is also skipped on DMR networks and when the device is muted.
                if (manager.state.rxBeep && !ownDebounce && !manager.netIsDmr() && !manager.isMuted())
                    manager.beep(24, 60)
                if (manager.state.announceCall && !ownDebounce)
                    manager.announceTalker(call, tg, nowMs)
                if (!ownDebounce) manager.notifyTalker(call, tg)
            } else {
                manager.rxActive = false
                val end = call.ifBlank { manager.rxCall }
                // A stop with a blank call and an empty rxCall leaves the previous held talker
                // unchanged. For example, a stop with a blank call while rxCall is "DL1ABC" holds
                // "DL1ABC".
                if (end.isNotBlank()) {   // das gerade Gehörte halten
                    manager.heldCall = end; manager.heldTg = tg; manager.heldAt = nowMs
                }
                // The end tone needs a non-zero rxEndTone setting and is skipped while
                // transmitting or when our own call ends.
                if (manager.state.rxEndTone != 0 && !manager.txActive &&
                    !manager.isOwnCall(end)) manager.playRxEndTone()
                // wartendes QSY ausführen
                manager.pendingQsy?.let { manager.applyQsy(it) }
            }
        }
        // This render runs on every update, even when nothing above changed.
        manager.render()
    }
}
