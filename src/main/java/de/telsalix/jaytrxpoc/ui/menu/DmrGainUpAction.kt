/*
 * Raises the DMR gain by 1 dB, saves it and has the host reapply DMR audio.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrGainUpAction(private val appState: AppState, private val setupMenu: SetupMenu) : () -> Unit
{
    override operator fun invoke()
    {
        // The cap is 18 dB, so 18 plus 1 stays at 18.
        appState.dmrGainDb = (appState.dmrGainDb + 1).coerceAtMost(18)
        appState.save()
        setupMenu.host.applyDmrAudio()
    }
}
