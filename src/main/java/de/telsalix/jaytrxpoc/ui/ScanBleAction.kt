/*
 * Menu action that starts a BlePtt scan; the caller's callback receives the string pairs found.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.hw.BlePtt

/** Menü-Aktion: BLE-Scan nach PTT-Controllern starten. */
internal object ScanBleAction : ((List<Pair<String, String>>) -> Unit) -> Unit {
    override fun invoke(cb: (List<Pair<String, String>>) -> Unit) = BlePtt.scan(cb)
}
