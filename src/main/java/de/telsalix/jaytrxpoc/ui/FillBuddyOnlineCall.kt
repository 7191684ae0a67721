/*
 * Wraps UiManager.onlineCallOf as a (String) -> String? function, forwarding argument and result.
 */
package de.telsalix.jaytrxpoc.ui

internal class FillBuddyOnlineCall(private val m: UiManager) : (String) -> String? { override fun invoke(c: String) = m.onlineCallOf(c) }
