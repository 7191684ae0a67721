package de.telsalix.jaytrxpoc.ui.menu

/**
 * Up-step handler that asks the menu to cycle QsyMode by +1.
 */
class QsyModeUp(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cycleQsyMode(1)
    }
}
