package de.telsalix.jaytrxpoc.sstv

/** An SSTV mode as reported by the native codec. */
data class SstvMode(val index: Int, val name: String, val width: Int, val height: Int, val seconds: Double)
