/*
 * Deletes the draft with the captured id from SstvSession. It then clears draftId, source, to and
 * extra on the view.
 */
package de.telsalix.jaytrxpoc.ui.screens

import de.telsalix.jaytrxpoc.sstv.SstvSession

private class SstvViewBuildCompose251(
    private val id: String,
    private val view: SstvView
) : () -> Unit {
    override fun invoke() {
        SstvSession.deleteDraft(id)
                    view.draftId = null; view.source = null; view.to = ""; view.extra = ""
                    // The view then returns to the gallery page with selected reset to 0, and it
                    // is rebuilt after all fields are set.
                    view.page = SstvView.Page.GALLERY; view.selected = 0; view.rebuild()
    }
}
