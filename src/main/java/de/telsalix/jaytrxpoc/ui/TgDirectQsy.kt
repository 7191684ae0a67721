/*
 * Forwards a chosen talk group number to owner.qsyTo for switching.
 */
package de.telsalix.jaytrxpoc.ui

class TgDirectQsy(private val owner: UiManager) : (Int) -> Unit {

  override fun invoke(tg: Int) = owner.qsyTo(tg)

}
