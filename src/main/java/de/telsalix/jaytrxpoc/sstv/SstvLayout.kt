package de.telsalix.jaytrxpoc.sstv

/** Per-image layout: zoom, offset and text overlay settings. */
data class SstvLayout(
    var zoom: Float = 1f,
    var ox: Float = 0f,
    var oy: Float = 0f,
    var textMode: Int = 0,
    var tx: Float = 0.03f,
    var ty: Float = 0.03f,
    var color: Int = 0,
    var fit: Boolean = false,
    var font: Int = 0,
)
