/*
 * Stores the entered text trimmed and upper-cased, e.g. " cq " becomes "CQ", then saves and calls
 * previewRxEndTone.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem35Edit(
    private val state: AppState,
    private val menu: SetupMenu,
) : (String) -> Unit {
    override fun invoke(v: String) {
        state.rxEndCw = v.trim().uppercase(); state.save(); menu.host.previewRxEndTone()
    }
}
