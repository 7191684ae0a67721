/*
 * Stores the background-PTT switch state, saves it, then has the host apply the new background
 * setting.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class SetPttInBackground(
    private val appState: AppState,
    private val menu: SetupMenu,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        appState.pttInBackground = on
        appState.save()
        menu.host.applyPttBackground()
    }
}
