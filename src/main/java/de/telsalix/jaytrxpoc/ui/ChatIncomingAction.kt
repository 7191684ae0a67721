package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.ChatStore

/** Reicht eine eingehende Chat-Nachricht an den UiManager weiter. */
private class ChatIncomingAction(private val manager: UiManager, private val msg: ChatStore.Msg) : () -> Unit {
        /**
         * msg is fixed at construction, so invoking delivers exactly that message.
         */
        override fun invoke() { manager.onChatIncoming(msg) }
    }
