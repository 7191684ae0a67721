package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class DmrPage11(
        private val state: AppState,
        private val menu: SetupMenu
) : () -> Unit {
        /**
         * Toggles dmrSlot between 1 and 2, so any value other than 1 becomes 1, then saves,
         * applies and re-renders.
         */
        override fun invoke() {
                state.dmrSlot = if (state.dmrSlot == 1) 2 else 1
                state.save()
                menu.host.applyDmr()
                menu.render()
        }
}
