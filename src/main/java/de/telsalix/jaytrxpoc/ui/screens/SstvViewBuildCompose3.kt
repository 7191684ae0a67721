/*
 * Zero-argument callback that only forwards to the host's takePhoto.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildCompose3(
    private val h: SstvView.Host
) : () -> Unit {
    override fun invoke() {
        h.takePhoto()
    }
}
