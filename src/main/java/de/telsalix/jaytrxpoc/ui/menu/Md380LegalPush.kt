/*
 * Pushes the page returned by md380LegalPage onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class Md380LegalPush(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { menu.push(menu.md380LegalPage()) }
}
