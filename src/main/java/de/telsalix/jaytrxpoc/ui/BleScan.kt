/*
 * Runs a BLE scan through BlePtt and passes the found pairs to the callback.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.hw.BlePtt

internal object BleScan : (((List<Pair<String, String>>) -> Unit)) -> Unit {
    override fun invoke(cb: (List<Pair<String, String>>) -> Unit) =
        BlePtt.scan(cb)
}
