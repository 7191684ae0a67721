package de.telsalix.jaytrxpoc.ui

/** Namensliste geladen → UI auf dem Main-Thread aktualisieren. */
internal class TalkgroupNamesCallback(
    private val manager: UiManager,
) : (Int) -> Unit {
    /**
     * Wraps n in ShowTalkgroupNamesAction for runOnUi instead of touching the overlay directly.
     */
    override fun invoke(n: Int) = manager.runOnUi(ShowTalkgroupNamesAction(manager, n))
}
