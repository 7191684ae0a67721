/*
 * Raises autoBlackoutSec by 30, clamped to 0..600 so 590 becomes 600, then persists appState via
 * save.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class AutoBlackoutIncrease(private val appState: AppState) : () -> Unit {
    override fun invoke() {
        appState.autoBlackoutSec = (appState.autoBlackoutSec + 30).coerceIn(0, 600)
        appState.save()
    }
}
