/*
 * Menu action that pushes the report page built with flag true as a new menu page.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class DebugLogPageItem2(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                menu.push(menu.reportPage(true))
        }
}
