/*
 * Flips txPunch on each call, saves the state, then asks the host to reapply audio settings.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class TxPunchToggle(private val state: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { state.txPunch = !state.txPunch; state.save(); menu.host.applyAudio() }
}
