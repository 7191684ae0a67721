/*
 * Opens an editor prefilled with dmrAmbeHost; when editing finishes, AmbeHostEdit stores the value
 * and reapplies the DMR settings.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AmbeHostPrompt(private val menu: SetupMenu, private val s: AppState) : () -> Unit {
    override fun invoke() {
        menu.edit("AMBE-Server (Host/DynDNS)", s.dmrAmbeHost, onDone = AmbeHostEdit(s, menu))
    }
}
