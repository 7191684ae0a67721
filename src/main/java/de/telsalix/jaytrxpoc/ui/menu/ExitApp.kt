/*
 * Forwards a menu tap to the host's exit callback without touching state.
 */
package de.telsalix.jaytrxpoc.ui.menu

class ExitApp(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        menu.host.exitApp.invoke()
    }
}
