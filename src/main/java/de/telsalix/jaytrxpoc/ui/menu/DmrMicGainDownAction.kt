/*
 * Lowers the DMR mic gain by 1 dB, kept within -24..24, and saves it.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrMicGainDownAction(private val appState: AppState) : () -> Unit
{
    override operator fun invoke()
    {
        // The clamp also pulls an out-of-range stored value back, e.g. 30 becomes 29 and then 24.
        appState.dmrMicGainDb = (appState.dmrMicGainDb - 1).coerceIn(-24, 24)
        appState.save()
    }
}
