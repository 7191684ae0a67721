/*
 * Raises ttsRate by 10 within 50..200, saves, then calls previewAnnounce; e.g. 195 becomes 200,
 * and 200 stays 200.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem38(
    private val state: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        state.ttsRate = (state.ttsRate + 10).coerceIn(50, 200); state.save(); menu.host.previewAnnounce()
    }
}
