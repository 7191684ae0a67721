/*
 * Shows a notice that loading began, then downloads the host list, reporting back through
 * DmrServerListReceived.
 */
package de.telsalix.jaytrxpoc.ui.menu

class DmrServerListDownloadAction(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.host.notify("DMR", "lade Serverliste …"); menu.host.dmrHostsDownload(DmrServerListReceived(menu))
    }
}
