/*
 * Resolves a string through UiManager.onlineCallOf and returns the resulting string.
 */
package de.telsalix.jaytrxpoc.ui

internal class TickerRunOnlineCall(
    private val manager: UiManager
) : (String) -> String {
    override fun invoke(it: String): String {
        return manager.onlineCallOf(it)
    }
}
