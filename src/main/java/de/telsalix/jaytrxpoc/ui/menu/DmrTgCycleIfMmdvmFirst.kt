/*
 * Runs cycle only when dmrProto is exactly "MMDVM", and with any other protocol the action does
 * nothing.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class DmrTgCycleIfMmdvmFirst(
    private val s: AppState,
    private val cycle: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (s.dmrProto == "MMDVM") cycle()
    }
}
