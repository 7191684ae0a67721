/*
 * Zero-argument callback that passes its captured item unchanged to the host's share.
 */
package de.telsalix.jaytrxpoc.ui.screens

import de.telsalix.jaytrxpoc.sstv.SstvItem

private class SstvViewBuildDetail5(
    private val h: SstvView.Host,
    private val item: SstvItem
) : () -> Unit {
    override fun invoke() {
        h.share(item)
    }
}
