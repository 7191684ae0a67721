/*
 * Stores the host string with whitespace trimmed, saves, then has menu.host reapply the DMR
 * settings.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AmbeHostEdit(private val s: AppState, private val menu: SetupMenu) : (String) -> Unit {
    override fun invoke(host: String) { s.dmrAmbeHost = host.trim(); s.save(); menu.host.applyDmr() }
}
