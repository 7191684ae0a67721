/*
 * Opens an empty edit prompt; trimmed, non-blank input is appended to aprsTemplates and the state
 * is saved.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class AprsTemplatesPageCallback2(
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() { menu.edit("Neue Vorlage", "") { v -> val t = v.trim(); if (t.isNotBlank()) { menu.host.state.aprsTemplates.add(t); menu.host.state.save() } } }
}
