package de.telsalix.jaytrxpoc.sstv

/** Matches the gallery item with the same id as the given one. */
class DeleteMatcher(private val item: SstvItem) : (SstvItem) -> Boolean {
    /**
     * Compares ids only, so an edited copy of the item still matches.
     */
    override operator fun invoke(x: SstvItem) = x.id == item.id
}
