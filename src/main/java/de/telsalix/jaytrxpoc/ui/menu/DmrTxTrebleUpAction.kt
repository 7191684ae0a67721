/*
 * Raises the DMR transmit treble by one step, kept within 0..12, and saves it; at 12 it stays 12.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrTxTrebleUpAction(private val appState: AppState) : () -> Unit
{
    override operator fun invoke()
    {
        appState.dmrTxTreble = (appState.dmrTxTreble + 1).coerceIn(0, 12)
        appState.save()
    }
}
