/*
 * Copies a switch's on/off state into the roger-beep flag of the app state.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class SetRogerBeep(private val appState: AppState) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        appState.rogerBeep = on
    }
}
