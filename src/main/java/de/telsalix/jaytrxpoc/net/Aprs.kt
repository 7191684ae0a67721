package de.telsalix.jaytrxpoc.net

import java.util.Locale
import kotlin.math.abs

/**
 * Minimal APRS position body builder (uncompressed, no timestamp).
 * `=DDMM.hhN/DDDMM.hhE<sym><comment>`  e.g. =4903.10N/00832.75E>
 */
object Aprs {
    private fun lat(v: Double): String {
        val hemi = if (v >= 0) 'N' else 'S'
        val a = abs(v)
        var deg = a.toInt()
        var min = Math.round((a - deg) * 6000.0) / 100.0
        if (min >= 60.0) { deg += 1; min -= 60.0 }
        // Whole degrees plus decimal minutes, so 49.0517 gives "4903.10N". Locale.US forces '.' as
        // the decimal separator.
        return String.format(Locale.US, "%02d%05.2f%c", deg, min, hemi)
    }

    private fun lon(v: Double): String {
        val hemi = if (v >= 0) 'E' else 'W'
        val a = abs(v)
        var deg = a.toInt()
        var min = Math.round((a - deg) * 6000.0) / 100.0
        if (min >= 60.0) { deg += 1; min -= 60.0 }
        // Longitude needs three degree digits, so 8.5458 gives "00832.75E".
        return String.format(Locale.US, "%03d%05.2f%c", deg, min, hemi)
    }

    /**
     * Position body with optional course/speed and altitude extensions.
     * `=DDMM.hhN/DDDMM.hhE<sym>[CSE/SPD][/A=NNNNNN]<comment>`
     * Course in degrees, speed in km/h converted to knots for APRS.
     * CSE/SPD is included only if speed ≥ 2 km/h and the course is known.
     * Altitude ext appears after CSE/SPD: `/A=NNNNNN` in feet.
     */
    fun positionBody(
        latV: Double, lonV: Double, symTable: Char, symCode: Char, comment: String,
        courseDeg: Int = -1,          // -1 = unknown, omit CSE/SPD
        speedKmh: Double = 0.0,       // km/h
        altM: Double = Double.NaN,    // NaN = omit altitude
    ): String {
        // CSE/SPD field
        val cse = if (speedKmh >= 2.0 && courseDeg >= 0) {
            // Course is written as 001–360, so north (0) becomes 360
            val c = ((courseDeg % 360) + 360) % 360
            val cField = if (c == 0) 360 else c
            // 1 knot is 1.852 km/h, truncated, so 50 km/h gives 26.99, then 26 kt. The clamp keeps
            // the speed to three digits.
            val spdKt = (speedKmh / 1.852).toInt().coerceIn(0, 999)
            String.format(Locale.US, "%03d/%03d", cField, spdKt)
        } else ""

        // Altitude extension: /A=NNNNNN  (feet, zero-padded to 6 digits, negatives as -NNNNN)
        val alt = if (!altM.isNaN()) {
            // Metres to feet, truncated, so 100 m gives "/A=000328". The clamp keeps six
            // characters after "A=", counting the minus sign when negative.
            val feet = (altM * 3.28084).toInt().coerceIn(-99999, 999999)
            if (feet < 0) String.format(Locale.US, "/A=-%05d", -feet)
            else String.format(Locale.US, "/A=%06d", feet)
        } else ""

        // CSE/SPD must come directly after the symbol code, ahead of altitude and comment.
        return "=" + lat(latV) + symTable + lon(lonV) + symCode + cse + alt + comment
    }

    /** Plain status text. */
    fun statusBody(text: String): String = ">$text"
}
