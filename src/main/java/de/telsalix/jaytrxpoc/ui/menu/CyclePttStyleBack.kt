/*
 * Steps the PTT style one entry backward, as a menu action.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class CyclePttStyleBack(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() = menu.cyclePttStyle(-1)
}
