/*
 * Forwards a menu tap to the host's install-update callback without touching state.
 */
package de.telsalix.jaytrxpoc.ui.menu

class InstallUpdate(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        menu.host.installUpdate.invoke()
    }
}
