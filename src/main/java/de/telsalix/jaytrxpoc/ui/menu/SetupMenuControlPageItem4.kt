/*
 * Closes the setup menu first, then calls the host's openKeyTest.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class SetupMenuControlPageItem4(
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        menu.closeMenu(); menu.host.openKeyTest()
    }
}
