/*
 * Returns the current DebugLog lines as a list of strings.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog

internal object DebugLines : () -> List<String> {
    override fun invoke(): List<String> = DebugLog.lines()
}
