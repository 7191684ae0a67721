/*
 * Menu action that only forwards to ambeTest on the menu's host.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class AmbeTestRun(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { menu.host.ambeTest() }
}
