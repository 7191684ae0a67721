/*
 * Clears the private target with 0 when on is set, otherwise targets tg's number, then redraws.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry

class DmrTgPrivateToggle(private val menu: SetupMenu, private val on: Boolean, private val tg: TgEntry) :
    () -> Unit {
    override fun invoke() {
        menu.host.setDmrPrivateTo(if (on) 0 else tg.number); menu.render()
    }
}
