/*
 * Checkbox callback for dialEnabled. It persists the flag before the host applies it, then
 * re-renders so the menu shows the new value.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class ControlPageItem79(
        private val state: AppState,
        private val menu: SetupMenu
) : (Boolean) -> Unit {
        override fun invoke(checked: Boolean) {
                state.dialEnabled = checked
                state.save()
                menu.host.applyDial()
                menu.render()
        }
}
