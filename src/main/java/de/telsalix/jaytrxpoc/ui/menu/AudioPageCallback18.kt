package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback18(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * jitterStep decides the step and bounds; refresh then shows the new jitter value.
     */
    override fun invoke() { state.jitterMs = AudioPageHelpers.jitterStep(state.jitterMs, -1); AudioPageHelpers.refresh(state, menu) }
}
