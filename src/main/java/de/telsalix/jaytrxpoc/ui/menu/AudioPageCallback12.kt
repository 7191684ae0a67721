package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback12(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * Each press flips txPunch, saves, then reapplies audio, same order as the other toggle.
     */
    override fun invoke() { state.txPunch = !state.txPunch; state.save(); menu.host.applyAudio() }
}
