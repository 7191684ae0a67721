/*
 * Pushes the page returned by menu.audioSetPage() onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class AudioPageCallback1(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() { menu.push(menu.audioSetPage()) }
}
