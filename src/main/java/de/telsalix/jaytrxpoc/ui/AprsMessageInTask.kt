/*
 * Defers handing one incoming APRS message to the UI manager until invoked.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.AprsMessages

internal class AprsMessageInTask(private val manager: UiManager, private val msg: AprsMessages.Msg):() -> Unit {
    override fun invoke() {
        manager.onAprsMessageIn(msg)
    }

}
