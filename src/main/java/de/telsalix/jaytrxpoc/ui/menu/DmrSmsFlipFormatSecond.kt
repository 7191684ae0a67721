/*
 * Same behaviour as the First and Third variants: it calls DmrSmsPageActions.flipFmt.
 */
package de.telsalix.jaytrxpoc.ui.menu

class DmrSmsFlipFormatSecond(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        DmrSmsPageActions.flipFmt(menu)
    }
}
