/*
 * Advances the PTT tone selection one step forward through the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class NextPttToneSecond(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() = menu.cyclePttTone(+1)
}
