package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.hw.BlePtt

/** Menü-Aktion: Diagnose der zuletzt empfangenen BLE-Notifys. */
internal object RecentNotifiesProvider : () -> List<String> {
    /**
     * Returns the list from BlePtt as is; no filtering or copying happens here.
     */
    override fun invoke() = BlePtt.recentNotifies()
}
