/*
 * Opens an empty numeric recipient-ID editor whose result goes to DmrSmsIdInput.
 */
package de.telsalix.jaytrxpoc.ui.menu

class DmrSmsIdEditAction(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.edit("DMR-ID des Empfängers", "", true, DmrSmsIdInput(menu))
    }
}
