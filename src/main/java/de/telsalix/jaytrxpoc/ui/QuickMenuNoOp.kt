/*
 * Action that does nothing, for quick menu entries needing no behaviour.
 */
package de.telsalix.jaytrxpoc.ui

object QuickMenuNoOp : () -> Unit {
  override fun invoke() = Unit
}
