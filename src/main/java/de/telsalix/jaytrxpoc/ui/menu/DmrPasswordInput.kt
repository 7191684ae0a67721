/*
 * Saves the trimmed password and has the host reapply DMR.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrPasswordInput(private val appState: AppState, private val setupMenu: SetupMenu) : (String) -> Unit
{
    override operator fun invoke(input: String)
    {
        // Blank input is accepted here and stores an empty password.
        appState.dmrPassword = input.trim()
        appState.save()
        setupMenu.host.applyDmr()
    }
}
