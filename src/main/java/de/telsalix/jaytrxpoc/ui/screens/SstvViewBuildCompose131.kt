/*
 * String callback that trims the text into SstvSession.ownCall, then rebuilds the view and
 * refreshes its preview.
 */
package de.telsalix.jaytrxpoc.ui.screens

import de.telsalix.jaytrxpoc.sstv.SstvSession

private class SstvViewBuildCompose131(
    private val view: SstvView
) : (String) -> Unit {
    override fun invoke(text: String) {
        SstvSession.ownCall = text.trim(); view.rebuild(); view.refreshPreview()
                    }
}
