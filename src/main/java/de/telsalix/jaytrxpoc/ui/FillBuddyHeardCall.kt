/*
 * Wraps UiManager.buddyHeardOf as a (String) -> HeardEntry? function, forwarding argument and
 * result.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.HeardEntry

internal class FillBuddyHeardCall(private val m: UiManager) : (String) -> HeardEntry? { override fun invoke(c: String) = m.buddyHeardOf(c) }
