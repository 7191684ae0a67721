package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback14(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * One step up through stepBitrate; saved before the audio settings are reapplied.
     */
    override fun invoke() { state.opusBitrate = menu.stepBitrate(state.opusBitrate, +1); state.save(); menu.host.applyAudio() }
}
