/*
 * Menu action that moves the mic source forward one step through menu.cycleMicSource(1).
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class MicSourceNextAlt(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() = menu.cycleMicSource(1)
}
