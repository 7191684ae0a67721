/*
 * Raises voxTimeoutSec by 5 within 0..60, saves, then calls applyAudio; e.g. 58 becomes 60, not
 * 63.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem57(
    private val state: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        state.voxTimeoutSec = (state.voxTimeoutSec + 5).coerceIn(0, 60); state.save(); menu.host.applyAudio()
    }
}
