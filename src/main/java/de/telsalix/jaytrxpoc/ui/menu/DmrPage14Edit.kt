/*
 * Edit callback that parses the input, stores it as the start reflector, saves, then applies DMR.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrPage14Edit(
        private val state: AppState,
        private val menu: SetupMenu
) : (String) -> Unit {
        override fun invoke(result: String) {
                val n = result.trim().toIntOrNull() ?: 0
                // Anything outside 4001..4999, including unparsable text, stores 0. For example, "
                // 4500 " gives 4500 after trim, and "5000" gives 0.
                state.dmrStartRef = if (n in 4001..4999) n else 0
                state.save()
                menu.host.applyDmr()
        }
}
