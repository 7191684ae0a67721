/*
 * Raises aprsSbSlowKmh by 1 within 1..30, then saves; a value of 30 stays 30.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class SbSlowIncrease(
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
            state.aprsSbSlowKmh = (state.aprsSbSlowKmh + 1).coerceIn(1, 30)
            state.save()
        }
}
