package de.telsalix.jaytrxpoc.ui.menu

/**
 * Second handler making the same +1 cyclePrivCallTone step as PrivCallToneUp.
 */
class PrivCallToneUpSecond(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cyclePrivCallTone(1)
    }
}
