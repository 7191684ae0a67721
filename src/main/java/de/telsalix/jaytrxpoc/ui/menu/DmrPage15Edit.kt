/*
 * Edit callback that stores the relink minutes, saves them, then applies DMR.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrPage15Edit(
        private val state: AppState,
        private val menu: SetupMenu
) : (String) -> Unit {
        override fun invoke(result: String) {
                // Unparsable text defaults to 15 before clamping to 1..999, so "0" gives 1, "abc"
                // gives 15, and "5000" gives 999.
                state.dmrRelinkMin = (result.trim().toIntOrNull() ?: 15).coerceIn(1, 999)
                state.save()
                menu.host.applyDmr()
        }
}
