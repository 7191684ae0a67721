/*
 * Raises the DMR mic gain by 1 dB, kept within -24..24, and saves it; a stored -30 becomes -29 and
 * is clamped up to -24.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrMicGainUpAction(private val appState: AppState) : () -> Unit
{
    override operator fun invoke()
    {
        appState.dmrMicGainDb = (appState.dmrMicGainDb + 1).coerceIn(-24, 24)
        appState.save()
    }
}
