/*
 * Puts a TG's priority back to NORMAL, then saves the state and calls sendMonitorLive.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.data.TgPrio

/** Priorität zurück auf NORMAL. */
internal class TgPriorityReset(private val tg: TgEntry, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        tg.prio = TgPrio.NORMAL
        menu.host.state.save(); menu.host.sendMonitorLive()
    }
}
