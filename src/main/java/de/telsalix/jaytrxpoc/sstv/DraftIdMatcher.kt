package de.telsalix.jaytrxpoc.sstv

/** Draft matcher by id. */
internal class DraftIdMatcher(private val id: String) : (SstvDraft) -> Boolean {
    /**
     * Equality on id only; all other draft fields are ignored.
     */
    override operator fun invoke(it: SstvDraft) = it.id == id
}
