/*
 * Pushes the page built by setupMenu.dmrServerPage() onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class OpenDmrServerPageAction(private val setupMenu: SetupMenu) : () -> Unit
{
    override operator fun invoke() = setupMenu.push(setupMenu.dmrServerPage())
}
