/*
 * Menu action that raises aprsSbSlowRate by one, clamped to 1–60 (60 stays 60), then saves.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SmartBeaconSlowRateUp(private val s: AppState) : () -> Unit {
    override fun invoke() { s.aprsSbSlowRate = (s.aprsSbSlowRate + 1).coerceIn(1, 60); s.save() }
}
