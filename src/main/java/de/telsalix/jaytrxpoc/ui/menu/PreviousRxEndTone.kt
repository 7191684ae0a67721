/*
 * Moves the end-of-receive tone one step backward through the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class PreviousRxEndTone(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cycleRxEndTone(-1)
    }
}
