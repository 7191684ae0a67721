/*
 * Hands h to dmrHostPick, pops two pages and renders only afterwards, so the remaining page is
 * drawn.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.DmrHosts

class DmrServerPickAction(
    private val menu: SetupMenu,
    private val h: DmrHosts.Host,
) : () -> Unit {
    override fun invoke() {
        // Host übernehmen, dann zwei Seiten zurück
        menu.host.dmrHostPick(h); menu.back(); menu.back(); menu.render()
    }
}
