package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback3(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * Raises mic gain by one, clamped to -12..12, so 12 stays 12.
     */
    override fun invoke() { state.micGain = (state.micGain + 1).coerceIn(-12, 12); AudioPageHelpers.refresh(state, menu) }
}
