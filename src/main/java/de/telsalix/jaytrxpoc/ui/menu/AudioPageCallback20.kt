package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback20(
    private val state: AppState
) : (Boolean) -> Unit {
    /**
     * Stores and persists the flag only; audio is not reapplied on this path.
     */
    override fun invoke(v: Boolean) { state.autoVolume = v; state.save() }
}
