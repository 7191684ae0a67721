/*
 * Writes the enabled flag to appState.dataSaver, then calls the menu host's applyDataSaver once
 * the flag is stored.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class DataSaverToggle(private val appState: AppState, private val menu: SetupMenu) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        appState.dataSaver = enabled
        menu.host.applyDataSaver()
    }
}
