package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry

/** Eigenen Namen der TG ändern; leer = Name aus der TG-Datenbank. */
internal class TgRename(private val menu: SetupMenu, private val tg: TgEntry) : () -> Unit {
    override fun invoke() {
        menu.edit("Name", tg.name) { tg.name = it.trim(); menu.host.state.save() }
    }
}
