/*
 * Turns a label and an action into a QuickMenu.Item through its constructor.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.ui.widgets.QuickMenu

private object AskOutdatedItem : (String, () -> Unit) -> QuickMenu.Item { override fun invoke(label: String, action: () -> Unit): QuickMenu.Item = QuickMenu.Item(label, action) }
