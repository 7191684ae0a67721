/*
 * Runs the row item's left action, then re-renders the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

class RowLeftTouch(
    private val item: MenuItem,
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        item.onLeft.invoke()
        menu.render()
    }
}
