package de.telsalix.jaytrxpoc.ui.screens

/** No-op completion callback for [SstvView.Host.saveImages]. */
private object SstvViewBuildDetail41 : () -> Unit {
    /**
     * Empty body, so saveImages completion triggers no follow-up action.
     */
    override fun invoke() {
}
}
