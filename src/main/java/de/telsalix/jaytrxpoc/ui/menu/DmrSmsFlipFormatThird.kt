/*
 * Like the other two variants, it only calls DmrSmsPageActions.flipFmt with the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

class DmrSmsFlipFormatThird(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        DmrSmsPageActions.flipFmt(menu)
    }
}
