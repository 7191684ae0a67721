/*
 * Lengthens the DMR hang time by 5 seconds, capped at 120, and saves it; 118 s becomes 120, and no
 * host call or redraw follows.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrHangUpAction(private val appState: AppState) : () -> Unit
{
    override operator fun invoke()
    {
        appState.dmrHangSec = (appState.dmrHangSec + 5).coerceAtMost(120)
        appState.save()
    }
}
