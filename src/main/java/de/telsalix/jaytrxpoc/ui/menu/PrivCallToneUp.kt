package de.telsalix.jaytrxpoc.ui.menu

/**
 * Up-step handler that asks the menu to cycle PrivCallTone by +1.
 */
class PrivCallToneUp(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cyclePrivCallTone(1)
    }
}
