/*
 * Lowers micGainBt by one, clamped to -12..12 so -12 stays -12, then calls
 * AudioPageHelpers.refresh.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class MicGainBtDown(private val state: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { state.micGainBt = (state.micGainBt - 1).coerceIn(-12, 12); AudioPageHelpers.refresh(state, menu) }
}
