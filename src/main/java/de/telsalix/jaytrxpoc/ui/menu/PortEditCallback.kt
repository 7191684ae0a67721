/*
 * Parses the edited port text, writes the result to both TCP and UDP ports of the profile, then
 * saves the state.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.NetworkProfile

class PortEditCallback(
    private val profile: NetworkProfile,
    private val menu: SetupMenu
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Input that does not parse, such as "abc", keeps the current TCP port, so UDP is set
        // equal to it.
        val p = v.toIntOrNull() ?: profile.tcpPort
        profile.tcpPort = p
        profile.udpPort = p   // UDP/TCP always on same port
        menu.host.state.save()
    }
}
