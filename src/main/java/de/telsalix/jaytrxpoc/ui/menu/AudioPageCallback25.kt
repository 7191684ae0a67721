package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback25(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * Bluetooth mic gain down by one, clamped to -12..12; -12 stays -12.
     */
    override fun invoke() { state.micGainBt = (state.micGainBt - 1).coerceIn(-12, 12); AudioPageHelpers.refresh(state, menu) }
}
