/*
 * Starts writing an SMS back to the peer of message m.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.dmr.DmrSms

class DmrSmsWriteToPeer(private val menu: SetupMenu, private val m: DmrSms.Msg) : () -> Unit {
    override fun invoke() {
        menu.smsWrite(m.peer)
    }
}
