/*
 * Wraps each status flag and message in a MenuStatusDelivery49 and passes it to manager.runOnUi.
 */
package de.telsalix.jaytrxpoc.ui

private class MenuStatusRelay(private val manager: UiManager, private val done: (Boolean, String) -> Unit) : (Boolean, String) -> Unit { override fun invoke(ok: Boolean, msg: String) { manager.runOnUi(MenuStatusDelivery49(done, ok, msg)) } }
