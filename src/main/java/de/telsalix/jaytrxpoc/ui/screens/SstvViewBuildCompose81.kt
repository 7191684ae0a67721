/*
 * String callback storing the trimmed text in view.extra, then rebuilding and refreshing the
 * preview.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildCompose81(
    private val view: SstvView
) : (String) -> Unit {
    override fun invoke(text: String) {
        view.extra = text.trim(); view.rebuild(); view.refreshPreview()
                    }
}
