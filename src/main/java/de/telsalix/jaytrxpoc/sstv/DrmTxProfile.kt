package de.telsalix.jaytrxpoc.sstv

/** DRM-Senderprofil. */
data class DrmTxProfile(
    val name: String,
    val mode: Char,
    val qam: Int,
    val rs: Int,
    val canvas: String = "Robot 36",
    val maxBytes: Int = 16000,
)
