/*
 * Lowers dimTimeoutSec by 15 within 0..300, then saves; e.g. 10 becomes 0, not -5.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem50(
    private val state: AppState,
) : () -> Unit {
    override fun invoke() {
        state.dimTimeoutSec = (state.dimTimeoutSec - 15).coerceIn(0, 300); state.save()
    }
}
