package de.telsalix.jaytrxpoc.sstv

import android.graphics.Typeface

/** Text-overlay font with optional slant. */
class SstvTextFont(val name: String, val face: Typeface, val slant: Float = 0f)
