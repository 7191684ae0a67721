/*
 * Opens an empty numeric peer-ID editor, and DmrTgPcAddInput stores the result as a private entry.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class DmrTgPcAddEditAction(private val menu: SetupMenu, private val s: AppState) : () -> Unit {
    override fun invoke() {
        menu.edit("DMR-ID der Gegenstelle", "", true, DmrTgPcAddInput(s))
    }
}
