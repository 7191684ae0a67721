/*
 * Send-result callback: notifies the host with a success or error title and the message, then
 * redraws the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class SmsWriteCallback(private val menu: SetupMenu) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        menu.host.notify(if (success) "DMR-SMS" else "DMR-SMS FEHLER", msg)
        menu.render()
    }
}
