/*
 * Copies the toggle's Boolean into state.autoDim and does nothing else.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SetupMenuControlPageItem49(
    private val state: AppState,
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        state.autoDim = b
    }
}
