package de.telsalix.jaytrxpoc.sstv

/**
 * SSTV-Entwurf: Empfänger, Rapport, Zusatztext, Layout, Modus und
 * Export-Flags einer Karte.
 */
data class SstvDraft(
    val id: String,
    val ts: Long,
    val to: String,
    val rst: String,
    val extra: String,
    val layout: SstvLayout,
    /** Name des SSTV-Modus. */
    val modeName: String,
    /** Text ins Bild schreiben. */
    val burnText: Boolean,
    /** Text steht schon im Bild → nicht nochmal ins Bild schreiben
     *  (verhindert Doppelschrift). */
    val alreadyHasText: Boolean,
    /** Vorlage statt gesendeter Karte. */
    val template: Boolean = false,
)
