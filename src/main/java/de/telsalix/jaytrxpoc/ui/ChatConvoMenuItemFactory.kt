/*
 * Function object that wraps a label and its action into a QuickMenu.Item, passing both through
 * unchanged.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.ui.widgets.QuickMenu

object ChatConvoMenuItemFactory : (String, () -> Unit) -> QuickMenu.Item {
  override fun invoke(text: String, action: () -> Unit): QuickMenu.Item {
    return QuickMenu.Item(text, action)
  }
}
