package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.sstv.SstvItem

internal class SstvSaveImagesCallback(
    private val manager: UiManager,
    private val list: List<SstvItem>,
    private val done: () -> Unit,
) : (Int) -> Unit {
    /**
     * n counts saved images; e.g. 2 of 3 shows "2 von 3 gesichert" and the overlay is not shown
     * green.
     */
    override fun invoke(n: Int) {
        manager.overlay.show(
            titleText = "\uD83D\uDDBC SSTV",
            subtitleText = when {
                n == list.size && n == 1 -> "In Bilder/JaYTrX-SSTV gesichert"
                n == list.size -> "$n Bilder gesichert"
                else -> "$n von ${list.size} gesichert"
            },
            green = n == list.size,
            autoHideMs = 2200,
        )
        // Runs right after the overlay is shown, even when not every image was saved.
        done()
    }
}
