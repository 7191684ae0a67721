/*
 * When invoked, pushes the page built by dmrPage onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

class OpenDmrPage(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        menu.push(menu.dmrPage())
    }
}
