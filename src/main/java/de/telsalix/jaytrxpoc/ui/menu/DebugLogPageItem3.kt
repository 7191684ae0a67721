/*
 * Menu action that only re-renders the current menu and changes no state.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class DebugLogPageItem3(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                menu.render()
        }
}
