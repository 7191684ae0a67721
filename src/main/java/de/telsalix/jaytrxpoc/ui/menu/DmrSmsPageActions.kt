package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.dmr.DmrSms

/** Aktionen der DMR-SMS-Seite. */
internal object DmrSmsPageActions {
    /** Sendeformat UTF-16BE ↔ UTF-16LE umschalten. */
    fun flipFmt(menu: SetupMenu) {
        DmrSms.sendBe = !DmrSms.sendBe
        menu.render()
    }
}
