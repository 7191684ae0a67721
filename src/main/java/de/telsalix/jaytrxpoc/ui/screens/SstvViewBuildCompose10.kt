/*
 * Zero-argument callback that asks the host to pick a mode, then stores the chosen mode and
 * profile and redraws the view.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildCompose10(
    private val h: SstvView.Host,
    private val view: SstvView
) : () -> Unit {
    override fun invoke() {
        h.pickMode { m, profile ->
            view.mode = m
            view.easyPal = profile
            view.rebuild()
            view.refreshPreview()
        }
    }
}
