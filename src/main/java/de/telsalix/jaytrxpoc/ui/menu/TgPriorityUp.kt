/*
 * Raises a TG's priority one step, then saves the state and calls sendMonitorLive.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.data.TgPrio

/** Priorität eine Stufe höher, höchstens VERY_HIGH. */
internal class TgPriorityUp(private val tg: TgEntry, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        val all = TgPrio.values()
        // Clamped to all.size - 1, so the last TgPrio entry stays where it is.
        tg.prio = all[(tg.prio.ordinal + 1).coerceAtMost(all.size - 1)]
        menu.host.state.save(); menu.host.sendMonitorLive()
    }
}
