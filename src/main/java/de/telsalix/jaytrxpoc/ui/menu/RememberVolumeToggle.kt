/*
 * Switch callback that sets and saves rememberVolume first, then calls host.saveVolume once the
 * flag already holds the new value.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class RememberVolumeToggle(private val state: AppState, private val menu: SetupMenu) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { state.rememberVolume = on; state.save(); menu.host.saveVolume() }
}
