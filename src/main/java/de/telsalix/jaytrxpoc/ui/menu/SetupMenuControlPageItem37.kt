/*
 * Lowers ttsRate by 10 within 50..200, saves, then calls previewAnnounce; e.g. 55 becomes 50, and
 * 50 stays 50.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem37(
    private val state: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        state.ttsRate = (state.ttsRate - 10).coerceIn(50, 200); state.save(); menu.host.previewAnnounce()
    }
}
