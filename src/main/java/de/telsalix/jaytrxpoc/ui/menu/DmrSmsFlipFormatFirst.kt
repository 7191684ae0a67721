/*
 * Delegates to DmrSmsPageActions.flipFmt and acts exactly like the Second and Third variants.
 */
package de.telsalix.jaytrxpoc.ui.menu

class DmrSmsFlipFormatFirst(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        DmrSmsPageActions.flipFmt(menu)
    }
}
