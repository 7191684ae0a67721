/*
 * Raises voxTimeoutSec by 5, clamped to 0..60 so 58 becomes 60, saves appState, then calls the
 * host's applyAudio.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class VoxTimeoutIncrease(private val appState: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        appState.voxTimeoutSec = (appState.voxTimeoutSec + 5).coerceIn(0, 60)
        appState.save()
        menu.host.applyAudio()
    }
}
