/*
 * Deletes the draft with the captured id from SstvSession. It then clears tplId, source, to and
 * extra on the view.
 */
package de.telsalix.jaytrxpoc.ui.screens

import de.telsalix.jaytrxpoc.sstv.SstvSession

private class SstvViewBuildCompose241(
    private val id: String,
    private val view: SstvView
) : () -> Unit {
    override fun invoke() {
        SstvSession.deleteDraft(id)
                    view.tplId = null; view.source = null; view.to = ""; view.extra = ""
                    // The view then returns to the gallery page with selected set to 0 before it
                    // is rebuilt.
                    view.page = SstvView.Page.GALLERY; view.selected = 0; view.rebuild()
    }
}
