package de.telsalix.jaytrxpoc.vocoder

/** AMBE-Raten der Vocoder; [bitsPerFrame] = Bits je 20-ms-Frame. */
enum class AmbeRate(val bitsPerFrame: Int) {
    /** DMR: 2450 bit/s Sprache + FEC, 9 Byte je Frame. */
    AMBE2450_FEC(72),
    /** 2400 bit/s Sprache + 1200 bit/s FEC. */
    AMBE2400(72),
    /** 2450 bit/s ohne FEC, 7 Byte je Frame. */
    AMBE2450_RAW(49),
    AMBE7200(144),
}
