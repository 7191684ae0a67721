package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.ChatStore

/** Empfänger bestätigt eine Nachricht als gelesen → Status im ChatStore setzen. */
internal class ChatAckAction(
    private val msgId: String,
    private val from: String,
    private val readTime: String,
    private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        // The sender is uppercased before markRead; redraw only when it returns true and chat is
        // on top.
        if (ChatStore.markRead(msgId, from.uppercase(), readTime) &&
            manager.top == UiManager.Top.CHAT) manager.refreshChat()
    }
}
