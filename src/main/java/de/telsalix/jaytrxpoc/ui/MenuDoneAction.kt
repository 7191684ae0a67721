package de.telsalix.jaytrxpoc.ui

/** Ergebnis an den Callback übergeben. */
internal class MenuDoneAction(
    private val done: (String) -> Unit,
    private val result: String,
) : () -> Unit {
    /**
     * Passes the result captured at construction, not a value read at invocation time.
     */
    override fun invoke() = done(result)
}
