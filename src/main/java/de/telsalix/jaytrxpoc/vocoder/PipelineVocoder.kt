package de.telsalix.jaytrxpoc.vocoder

/** Vocoder mit asynchroner Pipeline: Ergebnisse kommen in Reihenfolge über die Rückrufe. */
interface PipelineVocoder {
    var rate: AmbeRate
    val name: String
    /** Ein kodierter AMBE-Frame je [encodeAsync]. */
    var onEncoded: (ByteArray) -> Unit
    /** 160 PCM-Samples (8 kHz) je [decodeAsync]. */
    var onDecoded: (ShortArray) -> Unit
    fun open()
    /** Neuer Durchgang: frischer Zustand. */
    fun beginSession()
    fun close()
    fun encodeAsync(pcm160: ShortArray)
    fun decodeAsync(ambe: ByteArray)
}
