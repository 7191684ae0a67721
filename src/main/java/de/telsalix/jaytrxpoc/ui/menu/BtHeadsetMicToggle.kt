/*
 * Switch callback that stores the value in btHeadsetMic, then asks the host to reapply audio
 * settings with it.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class BtHeadsetMicToggle(private val state: AppState, private val menu: SetupMenu) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { state.btHeadsetMic = on; menu.host.applyAudio() }
}
