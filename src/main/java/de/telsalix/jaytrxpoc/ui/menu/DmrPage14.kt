/*
 * Menu action that opens a numeric editor for the start reflector. DmrPage14Edit validates the
 * result and stores it.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class DmrPage14(
        private val menu: SetupMenu,
        private val state: AppState
) : () -> Unit {
        override fun invoke() {
                menu.edit(
                        "Start-Reflektor (4001–4999, 0 = keiner)",
                        if (state.dmrStartRef > 0) {
                                    state.dmrStartRef.toString()
                                } else {
                                    ""
                                },
                        numeric = true,
                        DmrPage14Edit(state, menu)
                )
        }
}
