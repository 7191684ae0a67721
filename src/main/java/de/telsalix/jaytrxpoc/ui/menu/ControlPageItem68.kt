/*
 * Menu action that asks the setup menu to cycle the orientation with step 1.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class ControlPageItem68(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                menu.cycleOrientation(1)
        }
}
