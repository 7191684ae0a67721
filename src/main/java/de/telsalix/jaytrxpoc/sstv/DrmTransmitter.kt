package de.telsalix.jaytrxpoc.sstv

/** Senden: [DrmTxProfile] → PCM. */
object DrmTransmitter {
    /**
     * This loads the same library as DrmReceiver before the first native call.
     */
    init { System.loadLibrary("jaytrxopus") }

    /** Ganze Sendung generieren: Datei+Name+Call → PCM. */
    fun make(file: ByteArray, name: String, call: String, p: DrmTxProfile): ShortArray =
        nMake(file, name, call, p.mode.code, p.qam, 0, 1, p.rs)

    /** PCM für einen Wasserfall-Text; leer, wenn der native Aufruf nichts liefert. */
    fun waterfall(text: String): ShortArray = nWf(text) ?: ShortArray(0)

    /**
     * make passes the mode as its character code and fixes prot at 0 and longIl at 1.
     */
    @JvmStatic
    private external fun nMake(
        file: ByteArray, name: String, call: String,
        mode: Int, qam: Int, prot: Int, longIl: Int, rs: Int,
    ): ShortArray

    @JvmStatic
    private external fun nWf(text: String): ShortArray?
}
