/*
 * Steps opusBitrate one step up through menu.stepBitrate, saves the state, then asks the host to
 * reapply audio.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class OpusBitrateUp(private val state: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { state.opusBitrate = menu.stepBitrate(state.opusBitrate, 1); state.save(); menu.host.applyAudio() }
}
