/*
 * Records a heard DMR call in the store and the buddy record, redrawing only when the last-heard
 * or buddy view is on top.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.MonitorStore

/** DMR-Last-Heard + Buddy-List speisen. */
internal class DmrHeardTask(private val call: String, private val manager: UiManager, private val tg: Int): () -> Unit {
    override fun invoke() {
        if (call.isBlank() || call.all { it.isDigit() }) return       // nur Rufzeichen; reine Ziffernfolgen nicht in die Heard
        // A talkgroup of zero or below is stored as 1; for example, tg 0 becomes 1.
        manager.store.addHeard(if (tg > 0) tg else 1, call, System.currentTimeMillis(), true)
        if (manager.isBuddy(call)) manager.recordBuddyHeard(call, tg, System.currentTimeMillis(), true)
        if (manager.top == UiManager.Top.LASTHEARD || manager.top == UiManager.Top.BUDDY) manager.render()
    }

}
