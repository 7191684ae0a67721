/*
 * Down-step handler that asks the menu to cycle orientation by -1.
 */
package de.telsalix.jaytrxpoc.ui.menu

class OrientationDown(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.cycleOrientation(-1)
    }
}
