/*
 * Menu action that pushes the report page built with flag false as a new menu page.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class DebugLogPageItem1(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                menu.push(menu.reportPage(false))
        }
}
