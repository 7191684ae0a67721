/*
 * A callback that re-renders the UI by calling manager.render when invoked.
 */
package de.telsalix.jaytrxpoc.ui

private class RenderAction(private val manager: UiManager) : () -> Unit {
            override fun invoke() = manager.render()
        }
