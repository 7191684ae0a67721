/*
 * Wraps a loaded count in a TgNamesStatus and passes it to manager.runOnUi.
 */
package de.telsalix.jaytrxpoc.ui

private class TgNamesRelay(private val manager: UiManager) : (Int) -> Unit { override fun invoke(i: Int) { manager.runOnUi(TgNamesStatus(manager, i)) } }
