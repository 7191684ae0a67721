package de.telsalix.jaytrxpoc.ui.menu

/** Neue Vorlage → Editor, dann nicht-leeren Text anhängen und speichern. */
internal class AprsTemplateAdder(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() {
        menu.edit("Neue Vorlage", "") { text ->
            val v = text.trim()
            // Whitespace-only input adds nothing, and the stored text is always trimmed.
            if (v.isNotBlank()) { menu.host.state.aprsTemplates.add(v); menu.host.state.save() }
        }
    }
}
