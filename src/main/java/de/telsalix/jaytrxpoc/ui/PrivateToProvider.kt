/*
 * Supplies the current DmrSession.privateTo value, reading it again on each call.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.dmr.DmrSession

private object PrivateToProvider : () -> Int? { override fun invoke(): Int? = DmrSession.privateTo }
