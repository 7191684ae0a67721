/*
 * Advances the timeslot of the identical entry modulo 3, for example 2 becomes 0, then saves,
 * reapplies DMR and redraws, even if the entry is gone.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.TgEntry

class DmrTgCycleTs(private val s: AppState, private val menu: SetupMenu, private val tg: TgEntry) :
    () -> Unit {
    override fun invoke() {
        s.dmrTgs.firstOrNull { it === tg }?.let { it.ts = (it.ts + 1) % 3 }; s.save(); menu.host.applyDmr(); menu.render()
    }
}
