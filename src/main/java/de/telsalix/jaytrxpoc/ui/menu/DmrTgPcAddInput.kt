/*
 * Adds a positive ID as a private entry unless an equal private one exists, then saves without
 * reapplying DMR.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.TgEntry

class DmrTgPcAddInput(private val s: AppState) : (String) -> Unit {
    override fun invoke(input: String) {
        input.trim().toIntOrNull()?.takeIf { it > 0 }?.let {
            if (s.dmrTgs.none { t -> t.number == it && t.pc }) { s.dmrTgs.add(TgEntry(it, pc = true)); s.save() }
        }
    }
}
