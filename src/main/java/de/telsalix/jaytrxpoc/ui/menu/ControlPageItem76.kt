/*
 * Checkbox callback that copies the checked flag into pttWhenLocked on the shared state, with no
 * save or re-render here.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class ControlPageItem76(
        private val state: AppState
) : (Boolean) -> Unit {
        override fun invoke(checked: Boolean) {
                state.pttWhenLocked = checked
        }
}
