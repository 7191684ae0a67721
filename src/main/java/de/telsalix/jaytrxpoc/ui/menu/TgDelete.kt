package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry

/** TG aus der Liste des Netzes löschen und zurück zur Liste. */
internal class TgDelete(private val menu: SetupMenu, private val tg: TgEntry) : () -> Unit {
    override fun invoke() {
        menu.host.state.tgs.remove(tg)
        menu.host.state.save(); menu.host.sendMonitorLive()
        menu.back()
    }
}
