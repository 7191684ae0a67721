package de.telsalix.jaytrxpoc.ui.menu

/**
 * Second handler making the same +1 cycleScanReturn step as ScanReturnUp.
 */
class ScanReturnUpSecond(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cycleScanReturn(1)
    }
}
