/*
 * Asks the menu's host to cycle the radio mode, then redraws the menu so the new mode shows.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class CycleRadioModeAction(private val setupMenu: SetupMenu) : () -> Unit
{
    override operator fun invoke()
    {
        setupMenu.host.cycleRadioMode()
        setupMenu.render()
    }
}
