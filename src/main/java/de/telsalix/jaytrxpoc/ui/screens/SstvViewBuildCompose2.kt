/*
 * Zero-argument callback that only forwards to the host's pickImage.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildCompose2(
    private val h: SstvView.Host
) : () -> Unit {
    override fun invoke() {
        h.pickImage()
    }
}
