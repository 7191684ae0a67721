/*
 * Lowers a TG's priority one step, then saves and calls sendMonitorLive.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.data.TgPrio

/** Priorität eine Stufe niedriger, mindestens NORMAL. */
internal class TgPriorityDown(private val tg: TgEntry, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        // Ordinal clamps at 0, so the first TgPrio entry stays.
        tg.prio = TgPrio.values()[(tg.prio.ordinal - 1).coerceAtLeast(0)]
        menu.host.state.save(); menu.host.sendMonitorLive()
    }
}
