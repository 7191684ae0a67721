/*
 * Raises aprsSbFastKmh by 1 within 5..250, then saves; a value of 250 stays 250.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbFastIncrease(
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
            state.aprsSbFastKmh = (state.aprsSbFastKmh + 1).coerceIn(5, 250)
            state.save()
        }
}
