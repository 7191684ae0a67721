package de.telsalix.jaytrxpoc.ui.menu

/**
 * Up-step handler that asks the menu to cycle orientation by +1.
 */
class OrientationUp(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cycleOrientation(1)
    }
}
