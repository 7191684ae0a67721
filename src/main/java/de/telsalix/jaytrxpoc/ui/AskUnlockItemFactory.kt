/*
 * Singleton function object that builds a QuickMenu item from a label and the action it runs.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.ui.widgets.QuickMenu

internal object AskUnlockItemFactory: (String, () -> Unit) -> QuickMenu.Item {
    override fun invoke(label: String, action: () -> Unit): QuickMenu.Item {
        return QuickMenu.Item(label, action)
    }

}
