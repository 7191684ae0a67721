package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry

/** Diese TG als aktive TG setzen und das Menü schließen. */
internal class TgQsy(private val menu: SetupMenu, private val tg: TgEntry) : () -> Unit {
    override fun invoke() {
        menu.host.selectPrimaryTg(tg.number)
        menu.closeMenu(); menu.host.close()
    }
}
