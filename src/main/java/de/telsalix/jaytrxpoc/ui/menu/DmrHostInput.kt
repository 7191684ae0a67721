/*
 * Applies an edited DMR host: blank input is ignored and changes nothing, otherwise the trimmed
 * value is stored.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrHostInput(private val appState: AppState, private val setupMenu: SetupMenu) : (String) -> Unit
{
    override operator fun invoke(input: String)
    {
        if (input.isNotBlank())
        {
            appState.dmrHost = input.trim()
            // A new host clears dmrNet before saving, so no net value chosen for the previous host
            // is kept; the host then reapplies DMR.
            appState.dmrNet = ""
            appState.save()
            setupMenu.host.applyDmr()
        }
    }
}
