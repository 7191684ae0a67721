/*
 * Forwards a chosen talk group to owner.addDmrTg with flag false.
 */
package de.telsalix.jaytrxpoc.ui

class TgDirectAddDmr(private val owner: UiManager) : (Int) -> Unit {

  override fun invoke(tg: Int) = owner.addDmrTg(tg, false)

}
