/*
 * Lets the user edit the DMR vocoder port from the setup menu, then saves it and reapplies DMR.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class VocoderPortAction(private val menu: SetupMenu, private val state: AppState) : () -> Unit {
    override fun invoke() {
        menu.edit("Port", state.dmrAmbePort.toString(), true) { s ->
            s.trim().toIntOrNull()?.takeIf { it in 1..65535 }?.let {
                state.dmrAmbePort = it; state.save(); menu.host.applyDmr()
            }
        }
    }
}
