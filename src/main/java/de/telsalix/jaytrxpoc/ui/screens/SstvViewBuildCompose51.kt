/*
 * String callback storing the trimmed text in view.to, then rebuilding and refreshing the preview.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildCompose51(
    private val view: SstvView
) : (String) -> Unit {
    override fun invoke(text: String) {
        view.to = text.trim(); view.rebuild(); view.refreshPreview()
                    }
}
