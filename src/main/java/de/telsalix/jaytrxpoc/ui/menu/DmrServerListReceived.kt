/*
 * Shows the download's result message, then redraws the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

class DmrServerListReceived(private val menu: SetupMenu) : (String) -> Unit {
    override fun invoke(msg: String) { menu.host.notify("Serverliste", msg); menu.render() }
}
