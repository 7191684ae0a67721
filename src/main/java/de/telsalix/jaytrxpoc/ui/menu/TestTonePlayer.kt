/*
 * Asks the menu's host to play a test tone through playTestTone.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class TestTonePlayer(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() { menu.host.playTestTone() }
}
