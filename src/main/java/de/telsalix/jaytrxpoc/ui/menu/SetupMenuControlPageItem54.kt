/*
 * Lowers totSeconds by 15 within 0..600, saves, then calls applyAudio; e.g. 10 becomes 0, not -5.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem54(
    private val state: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        state.totSeconds = (state.totSeconds - 15).coerceIn(0, 600); state.save(); menu.host.applyAudio()
    }
}
