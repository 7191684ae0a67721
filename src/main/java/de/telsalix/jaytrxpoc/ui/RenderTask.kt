/*
 * Function object that simply asks the UI manager to redraw when invoked.
 */
package de.telsalix.jaytrxpoc.ui

internal class RenderTask(private val manager: UiManager): () -> Unit {
    override fun invoke() {
        manager.render()
    }

}
