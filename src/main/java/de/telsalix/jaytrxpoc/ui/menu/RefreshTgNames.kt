/*
 * Menu action that only forwards to refreshTgNames on the menu's host.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class RefreshTgNames(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { menu.host.refreshTgNames() }
}
