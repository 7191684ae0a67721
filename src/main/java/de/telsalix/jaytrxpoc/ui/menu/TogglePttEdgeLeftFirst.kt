/*
 * Flips the left-edge PTT flag, saves it, reapplies the touch PTT, then re-renders the menu to
 * show the new value.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class TogglePttEdgeLeftFirst(
    private val appState: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        appState.pttEdgeLeft = !appState.pttEdgeLeft
        appState.save()
        menu.host.applyTouchPtt()
        menu.render()
    }
}
