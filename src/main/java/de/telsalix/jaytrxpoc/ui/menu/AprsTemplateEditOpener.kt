package de.telsalix.jaytrxpoc.ui.menu

/** Vorlage (Kontext = [index] via capture) → ihre Bearbeiten-Seite.  */
internal class AprsTemplateEditOpener(private val menu: SetupMenu, private val index: Int) : () -> Unit {
    /**
     * The index is fixed when the opener is built, not when tapped.
     */
    override fun invoke() { menu.push(menu.aprsTemplateEditPage(index)) }
}
