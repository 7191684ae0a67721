/*
 * Stores the trimmed port, or 54006 if it cannot be parsed, then saves and reapplies the DMR
 * settings.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class DmrPortInput(private val s: AppState, private val menu: SetupMenu) : (String) -> Unit {
    override fun invoke(it: String) {
        s.dmrPort = it.trim().toIntOrNull() ?: 54006; s.save(); menu.host.applyDmr()
    }
}
