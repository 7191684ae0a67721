/*
 * Opens the host editor on view.rst, passing true as the flag. The trimmed result is stored and
 * the view redrawn.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildCompose6(
    private val h: SstvView.Host,
    private val view: SstvView
) : () -> Unit {
    override fun invoke() {
        h.edit("RSV", view.rst, true) { v -> view.rst = v.trim(); view.rebuild(); view.refreshPreview() }
    }
}
