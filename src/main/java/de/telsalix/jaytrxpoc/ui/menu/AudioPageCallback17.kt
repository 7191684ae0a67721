package de.telsalix.jaytrxpoc.ui.menu

internal class AudioPageCallback17(
    private val menu: SetupMenu
) : () -> Unit {
    /**
     * Advances the mic source selection by one, like the forward arrow.
     */
    override fun invoke() { menu.cycleMicSource(+1) }
}
