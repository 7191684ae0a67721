/*
 * Clears the DebugLog buffer; it takes no arguments and returns nothing.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog

internal object ClearDebugLog : () -> Unit {
    override fun invoke() = DebugLog.clear()
}
