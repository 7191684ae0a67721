/*
 * Opens a numeric port editor prefilled with the current DMR port, and DmrPortInput handles the
 * result.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class DmrPortEditAction(private val menu: SetupMenu, private val s: AppState) : () -> Unit {
    override fun invoke() {
        menu.edit("Port", s.dmrPort.toString(), true, DmrPortInput(s, menu))
    }
}
