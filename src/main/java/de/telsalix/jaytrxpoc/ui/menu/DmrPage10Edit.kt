/*
 * Edit callback that keeps at most two digits of the input, saves them, then applies DMR.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrPage10Edit(
        private val state: AppState,
        private val menu: SetupMenu
) : (String) -> Unit {
        override fun invoke(result: String) {
                // Non-digits are dropped before truncating, so "a1b23" filters to "123" and
                // take(2) keeps "12".
                state.dmrEssid = result.filter { it.isDigit() }.take(2)
                state.save()
                menu.host.applyDmr()
        }
}
