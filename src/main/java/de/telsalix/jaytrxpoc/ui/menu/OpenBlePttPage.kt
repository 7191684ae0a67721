/*
 * Builds the BLE PTT page and pushes it onto the menu's page stack.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class OpenBlePttPage(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.push(menu.blePttPage())
    }
}
