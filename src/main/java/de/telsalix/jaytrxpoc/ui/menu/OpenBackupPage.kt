/*
 * Starts the menu's backup load, then pushes the page built by backupPage onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

class OpenBackupPage(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() {
        menu.loadBackupsAsync()
        menu.push(menu.backupPage())
    }
}
