/*
 * Copies a switch's on/off state into the announce-call flag of the app state.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class SetAnnounceCall(private val appState: AppState) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        appState.announceCall = on
    }
}
