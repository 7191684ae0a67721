/*
 * Raises aprsSbTurnSlope by 1 within 1..255, then saves; a value of 255 stays 255.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbTurnSlopeIncrease(
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
            state.aprsSbTurnSlope = (state.aprsSbTurnSlope + 1).coerceIn(1, 255)
            state.save()
        }
}
