/*
 * Menu action that cycles the landscape variant with step -1, the opposite of the +1 items.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class ControlPageItem70(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                menu.cycleLandscapeVariant(-1)
        }
}
