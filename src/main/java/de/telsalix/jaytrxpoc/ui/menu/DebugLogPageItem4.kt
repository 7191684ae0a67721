/*
 * Menu action that clears the host's debug log, then re-renders so the page reflects the cleared
 * log.
 */
package de.telsalix.jaytrxpoc.ui.menu

private class DebugLogPageItem4(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                menu.host.clearDebugLog()
                menu.render()
        }
}
