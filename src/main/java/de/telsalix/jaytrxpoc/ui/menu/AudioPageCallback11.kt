package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback11(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * Flips rather than sets; saved before audio is reapplied, so stored and live state match.
     */
    override fun invoke() { state.txPunch = !state.txPunch; state.save(); menu.host.applyAudio() }
}
