package de.telsalix.jaytrxpoc.vocoder

/** Synchroner Vocoder: ein Frame hin, ein Frame zurück. */
interface VocoderBackend {
    val name: String
    var rate: AmbeRate
    fun encode(pcm160: ShortArray): ByteArray
    fun decode(ambe: ByteArray): ShortArray
    fun close()
}
