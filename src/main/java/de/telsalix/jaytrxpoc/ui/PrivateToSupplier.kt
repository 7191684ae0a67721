/*
 * Exposes DmrSession.privateTo as a supplier, so each call reads the current value.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.dmr.DmrSession

internal object PrivateToSupplier : () -> Int? { override fun invoke() = DmrSession.privateTo }
