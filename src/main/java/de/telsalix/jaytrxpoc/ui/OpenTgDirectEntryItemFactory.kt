/*
 * Builds a QuickMenu.Item from a label and an action, and can be passed wherever a two-argument
 * function is expected.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.ui.widgets.QuickMenu

internal object OpenTgDirectEntryItemFactory : (String, () -> Unit) -> QuickMenu.Item {
    override fun invoke(label: String, action: () -> Unit): QuickMenu.Item {
        return QuickMenu.Item(label, action)
    }
}
