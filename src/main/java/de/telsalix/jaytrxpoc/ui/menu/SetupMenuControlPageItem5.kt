/*
 * Sets state.pttLauncher from the toggle, calls state.save, then calls menu.host.applyPttLauncher,
 * in that order.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem5(
    private val state: AppState,
    private val menu: SetupMenu,
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        state.pttLauncher = b; state.save(); menu.host.applyPttLauncher()
    }
}
