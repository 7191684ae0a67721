package de.telsalix.jaytrxpoc.ui.menu

/** Menü schließt, Host schließt und der Schirm geht aus. */
private class ControlPageItem80(
        private val menu: SetupMenu
) : () -> Unit {
        override fun invoke() {
                menu.closeMenu()
                // The screen goes dark only after menu and host are closed.
                menu.host.close()
                menu.host.blackout()
        }
}
