/*
 * Menu action that clears the debug log when invoked.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog

/** Menü-Aktion: Debug-Log löschen. */
internal object ClearDebugLogAction : () -> Unit {
    override fun invoke() = DebugLog.clear()
}
