/*
 * Defers passing one incoming chat message to the UI manager until invoked.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.ChatStore

internal class ChatIncomingTask(private val manager: UiManager, private val msg: ChatStore.Msg): () -> Unit {
    override fun invoke() {
        manager.onChatIncoming(msg)
    }

}
