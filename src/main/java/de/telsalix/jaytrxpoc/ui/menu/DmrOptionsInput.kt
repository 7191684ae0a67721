/*
 * Saves the trimmed options text and has the host reapply DMR.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrOptionsInput(private val appState: AppState, private val setupMenu: SetupMenu) : (String) -> Unit
{
    override operator fun invoke(input: String)
    {
        // Unlike the host input, blank input is kept, so an empty entry clears the options.
        appState.dmrOptions = input.trim()
        appState.save()
        setupMenu.host.applyDmr()
    }
}
