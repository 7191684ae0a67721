/*
 * Closes the menu and its host first, then starts learning the PTT key.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class CloseAndLearnPttKey(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.closeMenu()
        menu.host.close()
        menu.host.learnPttKey()
    }
}
