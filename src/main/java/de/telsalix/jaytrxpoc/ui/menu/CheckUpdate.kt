/*
 * Forwards a menu tap to the host's update-check callback and does nothing else.
 */
package de.telsalix.jaytrxpoc.ui.menu

class CheckUpdate(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        menu.host.checkUpdate.invoke()
    }
}
