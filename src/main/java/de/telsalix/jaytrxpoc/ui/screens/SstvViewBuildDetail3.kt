/*
 * Zero-argument callback that hands its captured item to SstvSession.loadOriginal, with no change
 * to the view itself.
 */
package de.telsalix.jaytrxpoc.ui.screens

import de.telsalix.jaytrxpoc.sstv.SstvItem
import de.telsalix.jaytrxpoc.sstv.SstvSession

private class SstvViewBuildDetail3(
    private val item: SstvItem
) : () -> Unit {
    override fun invoke() {
        SstvSession.loadOriginal(item)
    }
}
