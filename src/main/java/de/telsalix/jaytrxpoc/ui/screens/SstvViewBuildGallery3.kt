/*
 * Zero-argument callback that passes its captured Int t to the host's goToTg.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildGallery3(
    private val h: SstvView.Host,
    private val t: Int
) : () -> Unit {
    override fun invoke() {
        h.goToTg(t)
    }
}
