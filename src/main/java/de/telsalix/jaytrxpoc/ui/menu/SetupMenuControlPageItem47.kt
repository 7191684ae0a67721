/*
 * Sets state.statusBar from the toggle, then calls menu.host.applyStatusBar after the field is
 * set.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem47(
    private val state: AppState,
    private val menu: SetupMenu,
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        state.statusBar = b; menu.host.applyStatusBar()
    }
}
