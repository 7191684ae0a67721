/*
 * Flips prioInLive with 1 - x (0 becomes 1, 1 becomes 0), saves, then re-renders the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class PrioLiveToggleC(private val s: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { s.prioInLive = 1 - s.prioInLive; s.save(); menu.render() }
}
