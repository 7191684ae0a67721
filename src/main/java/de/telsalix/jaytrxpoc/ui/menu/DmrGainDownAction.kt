/*
 * Lowers the DMR gain by 1 dB, saves it and has the host reapply DMR audio.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrGainDownAction(private val appState: AppState, private val setupMenu: SetupMenu) : () -> Unit
{
    override operator fun invoke()
    {
        // The floor is -6 dB, so -6 minus 1 stays at -6.
        appState.dmrGainDb = (appState.dmrGainDb - 1).coerceAtLeast(-6)
        appState.save()
        setupMenu.host.applyDmrAudio()
    }
}
