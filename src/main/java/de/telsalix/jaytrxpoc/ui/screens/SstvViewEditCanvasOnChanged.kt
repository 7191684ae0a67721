package de.telsalix.jaytrxpoc.ui.screens

/** No-op change callback of the edit canvas. */
private object SstvViewEditCanvasOnChanged : () -> Unit {
    /**
     * Ignores every change, so passing it gives the canvas callback no effect.
     */
    override fun invoke() {
}
}
