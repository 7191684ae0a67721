/*
 * Stores the DMR transmit AGC flag and saves it, with no host call or redraw.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrTxAgcInput(private val appState: AppState) : (Boolean) -> Unit
{
    override operator fun invoke(on: Boolean)
    {
        appState.dmrTxAgc = on
        appState.save()
    }
}
