package de.telsalix.jaytrxpoc.ui.menu

internal class AudioPageCallback16(
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * Moves the mic source selection back by one; cycleMicSource handles the order.
     */
    override fun invoke() { menu.cycleMicSource(-1) }
}
