/*
 * Opens the menu editor on the profile's TCP port as text, with the third flag set, and saves
 * through PortEditCallback.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.NetworkProfile

class EditPortAction(
    private val menu: SetupMenu,
    private val profile: NetworkProfile
) : () -> Unit {
    override fun invoke() {
        menu.edit("Port", profile.tcpPort.toString(), true, PortEditCallback(profile, menu))
    }
}
