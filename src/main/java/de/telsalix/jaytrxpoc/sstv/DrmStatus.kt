package de.telsalix.jaytrxpoc.sstv

/** Momentaufnahme des Empfängerzustands. */
data class DrmStatus(
    val state: Int = 0,
    val mode: String = "", val qam: Int = 0,
    val segRx: Int = 0, val segTotal: Int = 0, val rs: Int = 0,
    val snr: Float = 0f, val framesOk: Int = 0, val framesBad: Int = 0,
    val call: String = "", val fileName: String = "",
)
