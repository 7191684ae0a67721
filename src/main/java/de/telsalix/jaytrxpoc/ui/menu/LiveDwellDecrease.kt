/*
 * Lowers liveDwellSec by 5, clamped to 0..120 so 2 becomes 0, then saves appState.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class LiveDwellDecrease(private val appState: AppState) : () -> Unit {
    override fun invoke() {
        appState.liveDwellSec = (appState.liveDwellSec - 5).coerceIn(0, 120)
        appState.save()
    }
}
