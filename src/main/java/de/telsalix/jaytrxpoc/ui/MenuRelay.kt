/*
 * Takes a string result and hands done(result) to m.runOnUi, wrapped in a MenuDoneRelay.
 */
package de.telsalix.jaytrxpoc.ui

internal class MenuRelay(private val m: UiManager, private val done: (String) -> Unit) : ((String) -> Unit) { override fun invoke(p: String) = m.runOnUi(MenuDoneRelay(done, p)) }
