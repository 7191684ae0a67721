/*
 * Inverts dmrVocoderMd380, saves, has menu.host reapply the DMR settings, then re-renders the
 * menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class VocoderMd380ToggleA(private val s: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { s.dmrVocoderMd380 = !s.dmrVocoderMd380; s.save(); menu.host.applyDmr(); menu.render() }
}
