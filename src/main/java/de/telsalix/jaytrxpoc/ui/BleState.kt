/*
 * Returns the BlePtt connection state text for the given MAC.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.hw.BlePtt

internal object BleState : (String) -> String {
    override fun invoke(mac: String): String = BlePtt.stateOf(mac)
}
