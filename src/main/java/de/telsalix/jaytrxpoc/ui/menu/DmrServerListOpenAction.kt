/*
 * Pushes the server list page built for g onto the menu stack.
 */
package de.telsalix.jaytrxpoc.ui.menu

class DmrServerListOpenAction(private val menu: SetupMenu, private val g: String) : () -> Unit {
    override fun invoke() {
        menu.push(menu.dmrServerListPage(g))
    }
}
