/*
 * Switch callback that stores the new on/off value in autoVolume, then saves the state right away.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AutoVolumeToggle(private val state: AppState) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { state.autoVolume = on; state.save() }
}
