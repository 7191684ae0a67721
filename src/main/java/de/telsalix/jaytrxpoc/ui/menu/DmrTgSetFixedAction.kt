/*
 * Clears the private target to 0, stores tg's number as the fixed talkgroup, saves and redraws the
 * menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.TgEntry

class DmrTgSetFixedAction(
    private val menu: SetupMenu,
    private val s: AppState,
    private val tg: TgEntry,
) : () -> Unit {
    override fun invoke() {
        menu.host.setDmrPrivateTo(0); s.dmrFixedTg = tg.number; s.save(); menu.render()
    }
}
