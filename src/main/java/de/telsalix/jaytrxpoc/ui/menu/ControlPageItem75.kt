package de.telsalix.jaytrxpoc.ui.menu

/** Sofort sperren: Menü zu, Tastensperre an. */
private class ControlPageItem75(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                // The menu is closed before keys lock, so it is not left open behind the lock.
                menu.closeMenu()
                menu.host.lockKeys()
        }
}
