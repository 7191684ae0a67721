/*
 * Shrinks the floating PTT size by 10, floored at 80 (85 gives 80), saves, then reapplies the
 * touch PTT.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class ShrinkFloatPttSize(
    private val appState: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        appState.floatPttSize = (appState.floatPttSize - 10).coerceIn(80, 220)
        appState.save()
        menu.host.applyTouchPtt()
    }
}
