package de.telsalix.jaytrxpoc.sstv

/** Default when no TG source is supplied: no group. */
internal object TgNowDefault : () -> Int { override operator fun invoke() = 0 }
