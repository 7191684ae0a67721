/*
 * Raises dimTimeoutSec by 15 within 0..300, then saves; e.g. 290 becomes 300, not 305.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem51(
    private val state: AppState,
) : () -> Unit {
    override fun invoke() {
        state.dimTimeoutSec = (state.dimTimeoutSec + 15).coerceIn(0, 300); state.save()
    }
}
