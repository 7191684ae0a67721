/*
 * Lowers aprsAnchorM by 25 within 50..500, then saves; 60 becomes 50, not 35.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbAnchorMDecrease(
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
            state.aprsAnchorM = (state.aprsAnchorM - 25).coerceIn(50, 500)
            state.save()
        }
}
