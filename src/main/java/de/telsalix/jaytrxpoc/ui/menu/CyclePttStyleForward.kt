/*
 * Steps the PTT style one entry forward, as a menu action.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class CyclePttStyleForward(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() = menu.cyclePttStyle(1)
}
