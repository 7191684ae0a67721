package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback22(
    private val state: AppState,
    private val menu: SetupMenu
) : (Boolean) -> Unit {
    /**
     * Reapplies audio so the headset mic choice takes effect immediately.
     */
    override fun invoke(v: Boolean) { state.btHeadsetMic = v; menu.host.applyAudio() }
}
