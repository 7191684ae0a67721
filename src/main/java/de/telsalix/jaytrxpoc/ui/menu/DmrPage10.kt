/*
 * Menu action that opens a numeric editor for the ESSID, prefilled with the current value.
 * DmrPage10Edit receives the entered text and stores it.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class DmrPage10(
        private val menu: SetupMenu,
        private val state: AppState
) : () -> Unit {
        override fun invoke() {
                menu.edit(
                        "ESSID (zweistellig, z. B. 01)",
                        state.dmrEssid,
                        numeric = true,
                        DmrPage10Edit(state, menu)
                )
        }
}
