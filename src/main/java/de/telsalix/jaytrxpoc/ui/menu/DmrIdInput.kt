/*
 * Stores the edited DMR ID, saves it and has the host reapply DMR.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrIdInput(private val appState: AppState, private val setupMenu: SetupMenu) : (String) -> Unit
{
    override operator fun invoke(input: String)
    {
        // Input that is not a number, or is empty, becomes 0: " 42 " gives 42, "12a" gives 0.
        appState.dmrId = input.trim().toIntOrNull() ?: 0
        appState.save()
        setupMenu.host.applyDmr()
    }
}
