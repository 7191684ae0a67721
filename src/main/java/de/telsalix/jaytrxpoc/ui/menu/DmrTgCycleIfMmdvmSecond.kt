/*
 * Identical to the First variant: cycle runs only under the exact "MMDVM" protocol and otherwise
 * nothing happens.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class DmrTgCycleIfMmdvmSecond(
    private val s: AppState,
    private val cycle: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (s.dmrProto == "MMDVM") cycle()
    }
}
