/*
 * Advances the end-of-receive tone one step forward through the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class NextRxEndToneFirst(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cycleRxEndTone(+1)
    }
}
