/*
 * Raises aprsSbTurnTime by 1 within 5..120, then saves; a stored 3 becomes 5, not 4.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbTurnTimeIncrease(
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
            state.aprsSbTurnTime = (state.aprsSbTurnTime + 1).coerceIn(5, 120)
            state.save()
        }
}
