/*
 * Lowers aprsSbTurnSlope by 1 within 1..255, then saves; a stored 0 becomes 1 rather than -1.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbTurnSlopeDecrease(
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
            state.aprsSbTurnSlope = (state.aprsSbTurnSlope - 1).coerceIn(1, 255)
            state.save()
        }
}
