/*
 * Raises aprsAnchorM by 25 within 50..500, then saves; 490 becomes 500, not 515.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbAnchorMIncrease(
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
            state.aprsAnchorM = (state.aprsAnchorM + 25).coerceIn(50, 500)
            state.save()
        }
}
