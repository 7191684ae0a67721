package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback24(
    private val state: AppState,
    private val menu: SetupMenu
) : (Boolean) -> Unit {
    /**
     * Shares the applyBtMicPtt path with the Bluetooth mic PTT toggle.
     */
    override fun invoke(v: Boolean) { state.btCarInfo = v; menu.host.applyBtMicPtt() }
}
