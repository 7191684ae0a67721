/*
 * Raises autoBlackoutSec by 30 within 0..600, then saves; e.g. 590 becomes 600, not 620.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem53(
    private val state: AppState,
) : () -> Unit {
    override fun invoke() {
        state.autoBlackoutSec = (state.autoBlackoutSec + 30).coerceIn(0, 600); state.save()
    }
}
