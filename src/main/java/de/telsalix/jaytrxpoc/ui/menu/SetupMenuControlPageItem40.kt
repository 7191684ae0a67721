/*
 * Raises ttsVolume by 10 within 0..100, saves, then calls previewAnnounce; e.g. 95 becomes 100,
 * not 105.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem40(
    private val state: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        state.ttsVolume = (state.ttsVolume + 10).coerceIn(0, 100); state.save(); menu.host.previewAnnounce()
    }
}
