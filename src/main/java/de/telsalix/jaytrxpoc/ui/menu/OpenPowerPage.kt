/*
 * When invoked, pushes the page built by powerPage onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

class OpenPowerPage(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        menu.push(menu.powerPage())
    }
}
