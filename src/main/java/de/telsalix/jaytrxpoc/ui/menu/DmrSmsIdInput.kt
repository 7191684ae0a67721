/*
 * Positive IDs open smsWrite, and anything else only shows a notice, for example "abc" parses to
 * 0.
 */
package de.telsalix.jaytrxpoc.ui.menu

class DmrSmsIdInput(private val menu: SetupMenu) : (String) -> Unit {
    override fun invoke(v: String) { val id = v.trim().toIntOrNull() ?: 0; if (id > 0) menu.smsWrite(id) else menu.host.notify("DMR-SMS", "keine gültige DMR-ID") }
}
