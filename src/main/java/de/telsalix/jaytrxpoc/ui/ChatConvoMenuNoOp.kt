/*
 * Action that does nothing, for chat menu entries needing no behaviour.
 */
package de.telsalix.jaytrxpoc.ui

object ChatConvoMenuNoOp : () -> Unit {
  override fun invoke() = Unit
}
