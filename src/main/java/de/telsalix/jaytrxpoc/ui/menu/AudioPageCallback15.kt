package de.telsalix.jaytrxpoc.ui.menu

internal class AudioPageCallback15(
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * Advances the mic source selection by one; cycleMicSource handles the order.
     */
    override fun invoke() { menu.cycleMicSource(+1) }
}
