/*
 * Looks up a string through UiManager.buddyHeardOf and passes its nullable HeardEntry result back
 * unchanged.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.HeardEntry

internal class TickerRunBuddyHeard(
    private val manager: UiManager
) : (String) -> HeardEntry? {
    override fun invoke(it: String): HeardEntry? {
        return manager.buddyHeardOf(it)
    }
}
