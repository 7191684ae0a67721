/*
 * Stateless helpers that turn coordinates into great-circle distances and six-character grid
 * locators.
 */
package de.telsalix.jaytrxpoc.data

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/** Grid-Locator und Distanzen aus Koordinaten. */
object Geo {
    /** Großkreis-Distanz in km (Haversine). */
    fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // 2·atan2(√a, √(1−a)) is the central angle in radians; multiplying it by the mean Earth
        // radius R gives kilometres.
        return 2 * atan2(sqrt(a), sqrt(1 - a)) * R
    }

    /** Distanz in km zwischen zwei Koordinaten.
     *  Nullinsel / fehlende Daten → null. */
    fun distanceKm(lat1: Double?, lon1: Double?, lat2: Double?, lon2: Double?): Int? {
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null) return null
        // A point within 1e-4 degrees of 0,0 is treated as unset rather than as a real position.
        if (abs(lat1) < 1e-4 && abs(lon1) < 1e-4) return null
        if (abs(lat2) < 1e-4 && abs(lon2) < 1e-4) return null
        // The result is truncated, not rounded, to whole kilometres.
        return haversine(lat1, lon1, lat2, lon2).toInt()
    }

    fun latLonToLocator(lat: Double, lon: Double): String {
        // Shifting to non-negative ranges and clamping just below 360/180 keeps the field letters
        // within A–R.
        var lo = (lon + 180).coerceIn(0.0, 359.999999)
        var la = (lat + 90).coerceIn(0.0, 179.999999)
        val lonF = lo / 20; val latF = la / 10
        lo %= 20; la %= 10
        val lonS = lo / 2; val latS = la
        // Example for lat 52.5, lon 13.4: field indices 9/14 give "JO", the square is 6/2, and the
        // subsquare indices 16/12 give "qm", so the locator is JO62qm.
        val lonR = (lo % 2) / 2 * 24; val latR = (la % 1) * 24
        return buildString {
            append(('A' + floor(lonF).toInt()))
            append(('A' + floor(latF).toInt()))
            append(floor(lonS).toInt()); append(floor(latS).toInt())
            append(('a' + floor(lonR).toInt()))
            append(('a' + floor(latR).toInt()))
        }
    }
}
