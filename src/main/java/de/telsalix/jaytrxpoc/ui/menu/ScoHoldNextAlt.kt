/*
 * Menu action that moves the SCO hold setting forward one step through menu.cycleScoHold(1).
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class ScoHoldNextAlt(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() = menu.cycleScoHold(1)
}
