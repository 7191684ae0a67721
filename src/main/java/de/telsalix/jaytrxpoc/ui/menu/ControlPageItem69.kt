/*
 * Menu action that cycles the landscape variant by passing step 1 to the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class ControlPageItem69(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                menu.cycleLandscapeVariant(1)
        }
}
