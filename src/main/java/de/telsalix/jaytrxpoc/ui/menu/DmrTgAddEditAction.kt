/*
 * Opens an empty numeric talkgroup editor, and DmrTgAddInput adds the entered group.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class DmrTgAddEditAction(private val menu: SetupMenu, private val s: AppState) : () -> Unit {
    override fun invoke() {
        menu.edit("DMR-Sprechgruppe", "", true, DmrTgAddInput(s, menu))
    }
}
