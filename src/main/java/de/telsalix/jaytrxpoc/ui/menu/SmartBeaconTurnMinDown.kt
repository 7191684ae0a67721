/*
 * Menu action that lowers aprsSbTurnMin by one, clamped to 5–90 (5 stays 5), then saves.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SmartBeaconTurnMinDown(private val s: AppState) : () -> Unit {
    override fun invoke() { s.aprsSbTurnMin = (s.aprsSbTurnMin - 1).coerceIn(5, 90); s.save() }
}
