/*
 * Zero-argument callback that wraps its captured item in a one-element list for the host's
 * saveImages, giving an empty completion lambda.
 */
package de.telsalix.jaytrxpoc.ui.screens

import de.telsalix.jaytrxpoc.sstv.SstvItem

private class SstvViewBuildDetail4(
    private val h: SstvView.Host,
    private val item: SstvItem
) : () -> Unit {
    override fun invoke() {
        h.saveImages(listOf(item)) { }
    }
}
