/*
 * Opens a menu edit prefilled with state.rxEndCw and passes the entered text to
 * SetupMenuControlPageItem35Edit.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem35(
    private val menu: SetupMenu,
    private val state: AppState,
) : () -> Unit {
    override fun invoke() {
        menu.edit("CW-Zeichen/Kürzel", state.rxEndCw) { SetupMenuControlPageItem35Edit(state, menu)(it) }
    }
}
