/*
 * Stores the chat switch value in the shared state, saves the state, then runs the host's chat
 * callback.
 */
package de.telsalix.jaytrxpoc.ui.menu

class ChatEnabledChange(
    private val menu: SetupMenu
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        menu.host.state.chatEnabled = on
        menu.host.state.save()
        menu.host.applyChat.invoke()
    }
}
