/*
 * Checkbox callback that copies the checked flag into ledTxRx and, unlike the dial switch, does
 * not call save.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class ControlPageItem77(
        private val state: AppState
) : (Boolean) -> Unit {
        override fun invoke(checked: Boolean) {
                state.ledTxRx = checked
        }
}
