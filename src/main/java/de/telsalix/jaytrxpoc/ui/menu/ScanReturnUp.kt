package de.telsalix.jaytrxpoc.ui.menu

/**
 * Up-step handler that asks the menu to cycle ScanReturn by +1.
 */
class ScanReturnUp(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cycleScanReturn(1)
    }
}
