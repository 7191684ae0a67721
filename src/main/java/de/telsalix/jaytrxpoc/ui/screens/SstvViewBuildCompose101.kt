/*
 * Mode-and-profile callback that stores both values on the view, including a null profile, then
 * rebuilds the view and refreshes its preview.
 */
package de.telsalix.jaytrxpoc.ui.screens

import de.telsalix.jaytrxpoc.sstv.DrmTxProfile
import de.telsalix.jaytrxpoc.sstv.SstvMode

private class SstvViewBuildCompose101(
    private val view: SstvView
) : (SstvMode, DrmTxProfile?) -> Unit {
    override fun invoke(m: SstvMode, profile: DrmTxProfile?) {
            view.mode = m
            view.easyPal = profile
            view.rebuild()
            view.refreshPreview()
        }
}
