/*
 * Resolves a numeric ID to a nullable callsign via DmrSession.callOf.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.dmr.DmrSession

internal object CallOfLookup : (Int) -> String? { override fun invoke(id: Int): String? = DmrSession.callOf(id) }
