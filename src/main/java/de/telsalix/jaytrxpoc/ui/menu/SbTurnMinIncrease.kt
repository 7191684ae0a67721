/*
 * Raises aprsSbTurnMin by 1 within 5..90, then saves; a value of 90 stays 90.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbTurnMinIncrease(
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
            state.aprsSbTurnMin = (state.aprsSbTurnMin + 1).coerceIn(5, 90)
            state.save()
        }
}
