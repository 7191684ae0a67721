/*
 * Opens the menu editor on the profile's host text and passes the entered value to a
 * HostEditCallback for this profile.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.NetworkProfile

class EditHostAction(
    private val menu: SetupMenu,
    private val profile: NetworkProfile
) : () -> Unit {
    override fun invoke() {
        // Third parameter left at its default
        menu.edit("Host", profile.host) { HostEditCallback(profile, menu).invoke(it) }
    }
}
