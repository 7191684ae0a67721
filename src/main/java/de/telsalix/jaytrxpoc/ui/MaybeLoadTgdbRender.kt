/*
 * Renders first, then reloads the talkgroup list only while the top view is TGLIST.
 */
package de.telsalix.jaytrxpoc.ui

internal class MaybeLoadTgdbRender(private val m: UiManager) : () -> Unit { override fun invoke() = m.render()
.also {
                if (m.top == UiManager.Top.TGLIST) m.refreshTgList()
            } }
