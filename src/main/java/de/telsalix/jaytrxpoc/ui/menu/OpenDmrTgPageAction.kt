/*
 * Pushes the page built by setupMenu.dmrTgPage() onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class OpenDmrTgPageAction(private val setupMenu: SetupMenu) : () -> Unit
{
    override operator fun invoke() = setupMenu.push(setupMenu.dmrTgPage())
}
