/*
 * Takes the on/off choice for DMR AGC, stores and saves it, then has the menu's host reapply the
 * DMR audio settings.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrAgcInput(private val appState: AppState, private val setupMenu: SetupMenu) : (Boolean) -> Unit
{
    override operator fun invoke(on: Boolean)
    {
        appState.dmrAgc = on
        appState.save()
        setupMenu.host.applyDmrAudio()
    }
}
