package de.telsalix.jaytrxpoc.ui

/**
 * Applies one talker event; active=true is a start, false an end.
 */
class TalkerHandler(private val active: Boolean, private val tg: Int, private val call: String, private val owner: UiManager) : () -> Unit {
    
    override fun invoke() {
        val now = System.currentTimeMillis()
        // Heard and buddy tracking run for every TG, but everything below it only for the active
        // TG.
        if (active && tg > 0 && call.isNotBlank()) {
            // Lastheard: nur im Scan (keine aktive TG) oder auf der aktiven TG
            if (owner.activeTg == 0 || tg == owner.activeTg) owner.store.addHeard(tg, call, now)
            owner.recordBuddyHeard(call, tg, now)
            owner.ensureNodeInfo(call)
            // Buddy-Hinweis nur ohne LIVE
            if (!owner.state.liveEnabled && owner.isBuddy(call)) owner.buddyAlert(call, tg)
            if (owner.top == UiManager.Top.LASTHEARD || owner.top == UiManager.Top.BUDDY || owner.top == UiManager.Top.SCAN) owner.render()
        }
        // Events on other TGs render and stop here, so rx state, holds and tones stay untouched.
        if (tg != owner.activeTg) { 
            owner.render()
            return 
        }
        if (active) {
            owner.rxActive = true; owner.rxStart = now; owner.rxCall = call
            owner.rxAudioAt = now
            owner.heldCall = ""; owner.heldTg = 0   // gehaltener Eintrag wieder frei
            if (owner.state.wakeOnRx) owner.noteActivity()  // Empfang zählt als Aktivität
            // Bei offener Tastatur oder beim Blättern in einer Liste nicht zur Hauptansicht springen
            if (!owner.keyboard.isOpen() && (!owner.isBrowsingList() || owner.top == owner.scanTop())) {
                owner.setTop(UiManager.Top.MAIN)
            }
            // Eigene Aussendung: kein Piep, keine Ansage
            val selfOrigin = owner.txActive || owner.isOwnCall(call)
            if (owner.state.rxBeep && !selfOrigin && !owner.netIsDmr() && !owner.isMuted()) owner.beep(24, 60)
            if (owner.state.announceCall && !selfOrigin) owner.announceTalker(call, tg, now)
        } else {
            owner.rxActive = false
            // Ohne Call im Ende-Ereignis: Rufzeichen vom RX-Start nehmen
            val heardCall = call.ifBlank { owner.rxCall }
            if (heardCall.isNotBlank()) { owner.heldCall = heardCall; owner.heldTg = tg; owner.heldAt = now }
            // Endton nur bei fremder Aussendung
            if (owner.state.rxEndTone != 0 && !owner.txActive && !owner.isOwnCall(heardCall)) owner.playRxEndTone()
            // A pending QSY is applied only on an end event on the active TG.
            val p = owner.pendingQsy
            if (p != null) owner.applyQsy(p)
        }
        owner.render()
    }
}
