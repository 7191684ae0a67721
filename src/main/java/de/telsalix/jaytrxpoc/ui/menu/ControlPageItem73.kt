/*
 * Menu action that cycles the screen saver setting with step -1, the opposite of the +1 items.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class ControlPageItem73(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                menu.cycleScreenSaver(-1)
        }
}
