package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback19(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * One jitter step up via jitterStep; refresh then shows the new value.
     */
    override fun invoke() { state.jitterMs = AudioPageHelpers.jitterStep(state.jitterMs, +1); AudioPageHelpers.refresh(state, menu) }
}
