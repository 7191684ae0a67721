/*
 * Forwards a chosen talk group to owner.addDmrTg with flag true.
 */
package de.telsalix.jaytrxpoc.ui

class TgDirectAddDmrFlagged(private val owner: UiManager) : (Int) -> Unit {

  override fun invoke(tg: Int) = owner.addDmrTg(tg, true)

}
