/*
 * Adds a positive talkgroup number, then saves and reapplies DMR, and any other input is ignored.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.TgEntry

class DmrTgAddInput(private val s: AppState, private val menu: SetupMenu) : (String) -> Unit {
    override fun invoke(input: String) {
        input.trim().toIntOrNull()?.takeIf { it > 0 }?.let {
            // Only non-private entries count as duplicates, so a private entry 91 doesn't block
            // group 91.
            if (s.dmrTgs.none { t -> t.number == it && !t.pc }) { s.dmrTgs.add(TgEntry(it)); s.save(); menu.host.applyDmr() }
        }
    }
}
