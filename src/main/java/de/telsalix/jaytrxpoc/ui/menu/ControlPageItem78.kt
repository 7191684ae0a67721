/*
 * Menu action that runs the LED test and then shows a notice naming the expected red-then-green
 * sequence.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.hw.PocLeds

private class ControlPageItem78(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                PocLeds.test()
                menu.host.notify("LED", "rot … dann grün")
        }
}
