package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback23(
    private val state: AppState,
    private val menu: SetupMenu
) : (Boolean) -> Unit {
    /**
     * Applied through applyBtMicPtt rather than the general applyAudio path.
     */
    override fun invoke(v: Boolean) { state.btMicPtt = v; menu.host.applyBtMicPtt() }
}
