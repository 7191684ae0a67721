/*
 * Raises dimTimeoutSec by 15, clamped to 0..300 so 290 becomes 300, then saves appState.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class DimTimeoutIncrease(private val appState: AppState) : () -> Unit {
    override fun invoke() {
        appState.dimTimeoutSec = (appState.dimTimeoutSec + 15).coerceIn(0, 300)
        appState.save()
    }
}
