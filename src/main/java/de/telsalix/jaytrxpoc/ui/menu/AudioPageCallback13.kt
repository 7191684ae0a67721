package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback13(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * One step down; stepBitrate decides the step size and limits, then save and reapply.
     */
    override fun invoke() { state.opusBitrate = menu.stepBitrate(state.opusBitrate, -1); state.save(); menu.host.applyAudio() }
}
