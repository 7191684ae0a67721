/*
 * Lowers dimTimeoutSec by 15, clamped to 0..300 so 10 becomes 0, then saves appState.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class DimTimeoutDecrease(private val appState: AppState) : () -> Unit {
    override fun invoke() {
        appState.dimTimeoutSec = (appState.dimTimeoutSec - 15).coerceIn(0, 300)
        appState.save()
    }
}
