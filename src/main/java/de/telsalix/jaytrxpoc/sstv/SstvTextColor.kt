package de.telsalix.jaytrxpoc.sstv

/** Text-overlay colour: display name and RGB value. */
class SstvTextColor(val name: String, val rgb: Int)
