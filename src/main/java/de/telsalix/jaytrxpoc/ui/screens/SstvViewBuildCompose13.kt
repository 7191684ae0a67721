/*
 * Opens the host's text editor on the session-wide ownCall with the flag false. The entered text
 * is trimmed, stored in SstvSession, and the view is redrawn.
 */
package de.telsalix.jaytrxpoc.ui.screens

import de.telsalix.jaytrxpoc.sstv.SstvSession

private class SstvViewBuildCompose13(
    private val h: SstvView.Host,
    private val view: SstvView
) : () -> Unit {
    override fun invoke() {
        h.edit("Mein Rufzeichen (leer = Login)", SstvSession.ownCall, false) { txt ->
                        SstvSession.ownCall = txt.trim(); view.rebuild(); view.refreshPreview()
                    }
    }
}
