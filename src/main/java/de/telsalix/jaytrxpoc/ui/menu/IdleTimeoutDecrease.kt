/*
 * Lowers idleTimeout by 5, clamped to 0..600 so 3 becomes 0, saves appState, then calls the host's
 * applyIdleTimeout.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class IdleTimeoutDecrease(private val appState: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        appState.idleTimeout = (appState.idleTimeout - 5).coerceIn(0, 600)
        appState.save()
        menu.host.applyIdleTimeout()
    }
}
