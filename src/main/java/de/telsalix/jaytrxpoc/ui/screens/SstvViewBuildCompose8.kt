/*
 * Opens the host editor on view.extra, passing false as the flag. The trimmed result is stored and
 * the view redrawn.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildCompose8(
    private val h: SstvView.Host,
    private val view: SstvView
) : () -> Unit {
    override fun invoke() {
        h.edit("Freier Text", view.extra, false) { v -> view.extra = v.trim(); view.rebuild(); view.refreshPreview() }
    }
}
