/*
 * Lowers aprsSbTurnTime by 1 within 5..120, then saves; a value of 5 stays 5.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbTurnTimeDecrease(
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
            state.aprsSbTurnTime = (state.aprsSbTurnTime - 1).coerceIn(5, 120)
            state.save()
        }
}
