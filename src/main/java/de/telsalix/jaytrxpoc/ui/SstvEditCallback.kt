/*
 * Hands edited text to done, then syncs the touch panel and re-renders.
 */
package de.telsalix.jaytrxpoc.ui

internal class SstvEditCallback(
    private val done: (String) -> Unit,
    private val manager: UiManager,
) : (String) -> Unit {
    override fun invoke(text: String) {
        done(text)
        manager.syncTouchPanel()
        manager.render()
    }
}
