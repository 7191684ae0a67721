/*
 * Menu action that moves the SCO hold setting back one step through menu.cycleScoHold(-1).
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class ScoHoldPrevious(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() = menu.cycleScoHold(-1)
}
