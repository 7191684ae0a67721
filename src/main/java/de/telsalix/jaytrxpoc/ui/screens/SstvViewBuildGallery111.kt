/*
 * Zero-argument callback that calls leaveSelect on the view and then rebuilds it.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildGallery111(
    private val view: SstvView
) : () -> Unit {
    override fun invoke() {
        view.leaveSelect(); view.rebuild()
    }
}
