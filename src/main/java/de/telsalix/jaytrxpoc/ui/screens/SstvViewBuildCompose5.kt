/*
 * Opens the host editor on view.to under the "Rufzeichen" prompt. The trimmed result is stored and
 * the view redrawn.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildCompose5(
    private val h: SstvView.Host,
    private val view: SstvView
) : () -> Unit {
    override fun invoke() {
        h.edit("Rufzeichen", view.to, false) { v -> view.to = v.trim(); view.rebuild(); view.refreshPreview() }
    }
}
