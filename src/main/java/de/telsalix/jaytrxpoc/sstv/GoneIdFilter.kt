package de.telsalix.jaytrxpoc.sstv

/** Matches items whose id is in the given set. */
internal class GoneIdFilter(private val ids: Set<String>) : (SstvItem) -> Boolean {
    /**
     * Membership by id only; an empty set matches no item.
     */
    override operator fun invoke(it: SstvItem) = it.id in ids
}
