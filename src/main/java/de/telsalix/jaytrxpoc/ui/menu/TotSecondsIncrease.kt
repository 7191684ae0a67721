/*
 * Raises totSeconds by 15, clamped to 0..600 so 595 becomes 600, saves appState, then calls the
 * host's applyAudio.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class TotSecondsIncrease(private val appState: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        appState.totSeconds = (appState.totSeconds + 15).coerceIn(0, 600)
        appState.save()
        menu.host.applyAudio()
    }
}
