/*
 * Wraps each string result in a MenuResultDeliveryR and passes it to manager.runOnUi.
 */
package de.telsalix.jaytrxpoc.ui

private class MenuResultRelay(private val manager: UiManager, private val done: (String) -> Unit) : (String) -> Unit { override fun invoke(p: String) { manager.runOnUi(MenuResultDeliveryR(done, p)) } }
