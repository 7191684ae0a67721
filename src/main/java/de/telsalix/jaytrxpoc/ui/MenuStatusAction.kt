package de.telsalix.jaytrxpoc.ui

/** Ergebnis in den UI-Thread geben. */
internal class MenuStatusAction(
    private val done: (Boolean, String) -> Unit,
    private val ok: Boolean,
    private val msg: String,
) : () -> Unit {
    /**
     * Replays the ok flag and message captured at construction into the callback.
     */
    override fun invoke() = done(ok, msg)
}
