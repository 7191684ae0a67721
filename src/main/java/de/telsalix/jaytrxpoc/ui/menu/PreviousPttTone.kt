/*
 * Moves the PTT tone selection one step backward through the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class PreviousPttTone(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() = menu.cyclePttTone(-1)
}
