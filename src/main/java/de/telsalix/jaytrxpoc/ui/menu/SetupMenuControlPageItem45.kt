/*
 * Calls menu.cyclePrivCallTone with a step of +1 on each invoke.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class SetupMenuControlPageItem45(
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        menu.cyclePrivCallTone(1)
    }
}
