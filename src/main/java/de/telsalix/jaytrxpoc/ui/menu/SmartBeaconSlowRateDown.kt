/*
 * Menu action that lowers aprsSbSlowRate by one, clamped to 1–60 (1 stays 1), then saves.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SmartBeaconSlowRateDown(private val s: AppState) : () -> Unit {
    override fun invoke() { s.aprsSbSlowRate = (s.aprsSbSlowRate - 1).coerceIn(1, 60); s.save() }
}
