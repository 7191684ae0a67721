/*
 * Switch callback that stores the value in btMicPtt, then asks the host to reapply Bluetooth mic
 * PTT handling.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class BtMicPttToggle(private val state: AppState, private val menu: SetupMenu) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { state.btMicPtt = on; menu.host.applyBtMicPtt() }
}
