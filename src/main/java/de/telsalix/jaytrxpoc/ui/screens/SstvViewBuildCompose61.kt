/*
 * String callback storing the trimmed text in view.rst, then rebuilding and refreshing the
 * preview.
 */
package de.telsalix.jaytrxpoc.ui.screens

private class SstvViewBuildCompose61(
    private val view: SstvView
) : (String) -> Unit {
    override fun invoke(text: String) {
        view.rst = text.trim(); view.rebuild(); view.refreshPreview()
                    }
}
