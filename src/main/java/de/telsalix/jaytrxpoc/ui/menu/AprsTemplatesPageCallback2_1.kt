/*
 * Trims the entered text and, unless it is blank, appends it to aprsTemplates and saves the state.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal class AprsTemplatesPageCallback2_1(
    private val menu: SetupMenu
) : (String) -> Unit {
    override fun invoke(v: String) { val t = v.trim(); if (t.isNotBlank()) { menu.host.state.aprsTemplates.add(t); menu.host.state.save() } }
}
