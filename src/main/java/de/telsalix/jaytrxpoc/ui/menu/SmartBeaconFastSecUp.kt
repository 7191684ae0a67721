/*
 * Menu action that raises aprsSbFastSec by one, clamped to 10–600 (600 stays 600), then saves.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class SmartBeaconFastSecUp(private val s: AppState) : () -> Unit {
    override fun invoke() { s.aprsSbFastSec = (s.aprsSbFastSec + 1).coerceIn(10, 600); s.save() }
}
