/*
 * Checkbox callback for the DMR switch. It updates the related connection and mode fields, saves
 * them, then has the host apply them.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.RadioMode

private class DmrPage1(
        private val state: AppState,
        private val menu: SetupMenu
) : (Boolean) -> Unit {
        override fun invoke(checked: Boolean) {
                state.dmrEnabled = checked
                state.connectFm = true // FM bleibt immer verbunden
                // Enabling turns connectDmr on, while disabling leaves connectDmr as it was; only
                // dmrEnabled becomes false.
                if (checked) {
                        state.connectDmr = true
                }
                // Ohne DMR kein DMR-Betriebsmodus.
                if (!checked && state.radioMode == RadioMode.DMR) state.radioMode = RadioMode.DUAL
                state.save()
                menu.host.applyDmr()
        }
}
