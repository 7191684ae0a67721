/*
 * Sets state.dataSaver from the toggle, then calls menu.host.applyDataSaver after the field is
 * set.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem48(
    private val state: AppState,
    private val menu: SetupMenu,
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        state.dataSaver = b; menu.host.applyDataSaver()
    }
}
