/*
 * Copies the toggle's Boolean into state.buddyOnlineBeep and does nothing else.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem42(
    private val state: AppState,
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        state.buddyOnlineBeep = b
    }
}
