package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback27(
    private val state: AppState,
    private val menu: SetupMenu
) : (Boolean) -> Unit {
    /**
     * Reapplies audio so the ducking setting takes effect immediately.
     */
    override fun invoke(v: Boolean) { state.duckOthers = v; menu.host.applyAudio() }
}
