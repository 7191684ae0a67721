package de.telsalix.jaytrxpoc.sstv

/** Default data-saver state: off. */
internal object DataSaverDefault : () -> Boolean { override operator fun invoke() = false }
