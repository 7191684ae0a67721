/*
 * Shortens the DMR hang time by 5 seconds, floored at 0, and saves it; 3 s becomes 0, and no host
 * call or redraw follows.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrHangDownAction(private val appState: AppState) : () -> Unit
{
    override operator fun invoke()
    {
        appState.dmrHangSec = (appState.dmrHangSec - 5).coerceAtLeast(0)
        appState.save()
    }
}
