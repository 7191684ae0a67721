package de.telsalix.jaytrxpoc.ui.menu

/**
 * Second handler making the same +1 cycleQsyMode step as QsyModeUp.
 */
class QsyModeUpSecond(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cycleQsyMode(1)
    }
}
