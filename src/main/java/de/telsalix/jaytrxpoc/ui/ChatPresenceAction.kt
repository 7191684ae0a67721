package de.telsalix.jaytrxpoc.ui

/** Peer meldet seinen Chat-Online-Status. */
internal class ChatPresenceAction(
    private val call: String,
    private val chatOnline: Boolean,
    private val manager: UiManager,
    private val carrier: String,
) : () -> Unit {
    override fun invoke() {
        // Calls are normalized to trimmed uppercase, and a blank call or the own call (its retained
        // presence comes back too) returns before any map or set is touched.
        val c = call.uppercase().trim()
        if (c.isEmpty() || manager.isOwnCall(c)) return
        if (chatOnline) manager.presenceCarrier[c] = carrier.trim()
        else manager.presenceCarrier.remove(c)
        // Redraw only when add or remove reports a change, so a repeated status draws nothing.
        val changed = if (chatOnline) manager.chatUsers.add(c)
        else manager.chatUsers.remove(c)
        if (changed && manager.top == UiManager.Top.CHAT) {
            // Im Picker dessen Liste, sonst die Konversation neu zeichnen.
            if (manager.chatView.inPicker()) manager.refreshChatPicker()
            else manager.refreshChat()
        }
    }
}
