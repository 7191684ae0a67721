package de.telsalix.jaytrxpoc.sstv

/** One SSTV history entry. */
data class SstvItem(
    val id: String,
    val call: String,
    val mode: String,
    val ts: Long,
    val width: Int,
    val height: Int,
    val partial: Boolean,
    val kind: String,
    val previewOnly: Boolean = false,
    val remoteUrl: String = "",
    val tg: Int = 0,
)
