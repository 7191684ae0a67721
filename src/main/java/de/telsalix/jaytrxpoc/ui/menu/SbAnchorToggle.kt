/*
 * Copies the switch value into the state's aprsAnchor flag.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbAnchorToggle(
    private val state: AppState
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
            state.aprsAnchor = v
        }
}
