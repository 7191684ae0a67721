package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class NoiseGateDown(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * Noise gate down by one, clamped to 0..10, so 0 stays 0.
     */
    override fun invoke() { state.noiseGate = (state.noiseGate - 1).coerceIn(0, 10); AudioPageHelpers.refresh(state, menu) }
}
