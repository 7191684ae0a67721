package de.telsalix.jaytrxpoc.ui

/** Ergebnis einer Menü-Aktion in den UI-Thread geben. */
internal class MenuStatusCallback(
    private val manager: UiManager,
    private val done: (Boolean, String) -> Unit,
) : (Boolean, String) -> Unit {
    /**
     * Hands done to manager.runOnUi wrapped in an action instead of calling it directly.
     */
    override fun invoke(ok: Boolean, msg: String) = manager.runOnUi(MenuStatusAction(done, ok, msg))
}
