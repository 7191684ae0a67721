/*
 * When invoked, pushes the page built by controlPage onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

class OpenControlPage(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        menu.push(menu.controlPage())
    }
}
