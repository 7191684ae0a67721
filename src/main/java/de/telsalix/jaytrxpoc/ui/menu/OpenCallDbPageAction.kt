/*
 * Pushes the page built by setupMenu.callDbPage() onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class OpenCallDbPageAction(private val setupMenu: SetupMenu) : () -> Unit
{
    override operator fun invoke() = setupMenu.push(setupMenu.callDbPage())
}
