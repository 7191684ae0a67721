package de.telsalix.jaytrxpoc.sstv

/** Matches drafts with the same id as the given draft. */
internal class DraftSameIdMatcher(private val draft: SstvDraft) : (SstvDraft) -> Boolean {
    /**
     * Compares ids only, so differing draft contents still match.
     */
    override operator fun invoke(it: SstvDraft) = it.id == draft.id
}
