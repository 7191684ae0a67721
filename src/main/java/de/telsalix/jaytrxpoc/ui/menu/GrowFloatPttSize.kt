/*
 * Grows the floating PTT size by 10, capped at 220 (215 gives 220), saves, then reapplies the
 * touch PTT.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class GrowFloatPttSize(
    private val appState: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        appState.floatPttSize = (appState.floatPttSize + 10).coerceIn(80, 220)
        appState.save()
        menu.host.applyTouchPtt()
    }
}
