/*
 * Returns the recent BLE notifications kept by BlePtt as a list.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.hw.BlePtt

internal object RecentBleNotifies : () -> List<String> {
    override fun invoke(): List<String> = BlePtt.recentNotifies()
}
