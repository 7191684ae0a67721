/*
 * Flips prioInHold with 1 - x (0 becomes 1, 1 becomes 0), saves, then re-renders the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class PrioHoldToggleC(private val s: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { s.prioInHold = 1 - s.prioInHold; s.save(); menu.render() }
}
