/*
 * Copies the switch value into the state's aprsAltitude flag.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbAltitudeToggle(
    private val state: AppState
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
            state.aprsAltitude = v
        }
}
