package de.telsalix.jaytrxpoc.ui.menu

/**
 * Down-step handler that asks the menu to cycle QsyMode by -1.
 */
class QsyModeDown(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cycleQsyMode(-1)
    }
}
