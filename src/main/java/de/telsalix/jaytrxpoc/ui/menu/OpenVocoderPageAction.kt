/*
 * Pushes the page built by setupMenu.vocoderPage() onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class OpenVocoderPageAction(private val setupMenu: SetupMenu) : () -> Unit
{
    override operator fun invoke() = setupMenu.push(setupMenu.vocoderPage())
}
