/*
 * When invoked, pushes the page built by debugLogPage onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

class OpenDebugLogPage(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        menu.push(menu.debugLogPage())
    }
}
