/*
 * When invoked, pushes the page built by dataUsagePage onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

class OpenDataUsagePage(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        menu.push(menu.dataUsagePage())
    }
}
