/*
 * Turns the weather fields of an APRS comment into metric values and formats them for display.
 * `parse` finds a wind `DDD/SSS` pair and letter-prefixed fields anywhere in the text. It converts
 * the raw units through the private converters and returns null when no core field is found.
 * `short` and `rows` render the set fields with German number formatting. `stripWeather` removes
 * the same token shapes so the rest of the comment can be shown on its own.
 */
package de.telsalix.jaytrxpoc.data

import java.util.Locale
import kotlin.text.Regex

/**
 * APRS-101-Fixed-Field Wetter-Daten (Stationsmeldung, Symbol \_).
 * Roh-APRS-Einheiten: Temperatur °F, Wind mph, Regen Hundertstel-Zoll, Luftdruck 1/10 hPa, Schnee Zoll.
 * Wir wandeln in metrische Zielgrößen um.
 */
data class AprsWeather(
    val windDirDeg: Int? = null,
    val windKmh: Double? = null,
    val gustKmh: Double? = null,
    val tempC: Double? = null,
    val rain1hMm: Double? = null,
    val rain24hMm: Double? = null,
    val rainTodayMm: Double? = null,
    val humidityPct: Int? = null,
    val pressureHpa: Double? = null,
    val luminosityWm2: Int? = null,
    val snowCm: Double? = null,
) {
    /**
     * Only these seven fields count, so a report carrying only 24 h rain, today's rain, luminosity
     * or snow makes `parse` return null.
     */
    val any: Boolean
        get() = windDirDeg != null || windKmh != null || tempC != null || humidityPct != null ||
                pressureHpa != null || rain1hMm != null || gustKmh != null

    /** Kompakte Ein-Zeilen-Zusammenfassung. */
    fun short(): String {
        val parts = mutableListOf<String>()
        tempC?.let { parts.add("${fmt(it, 1)} °C") }
        humidityPct?.let { parts.add("$it %") }
        windKmh?.let { parts.add("${fmt(it, 0)} km/h") }
        return parts.joinToString(" · ")
    }

    /** Detail-Zeilen als (Bezeichnung, Wert). */
    fun rows(): List<Pair<String, String>> = buildList {
        tempC?.let { add("Temperatur" to "${fmt(it, 1)} °C") }
        humidityPct?.let { add("Luftfeuchte" to "$it %") }
        pressureHpa?.let { add("Luftdruck" to "${fmt(it, 1)} hPa") }
        // The wind row appears when either direction or speed is known, with a dash for the
        // missing half.
        if (windKmh != null || windDirDeg != null) {
            val dir = windDirDeg?.let { "${compass(it)} (${it}°)" } ?: "—"
            val spd = windKmh?.let { "${fmt(it, 0)} km/h" } ?: "—"
            add("Wind" to "$dir · $spd")
        }
        gustKmh?.let { add("Böen" to "${fmt(it, 0)} km/h") }
        rain1hMm?.let { add("Regen 1 h" to "${fmt(it, 1)} mm") }
        rain24hMm?.let { add("Regen 24 h" to "${fmt(it, 1)} mm") }
        rainTodayMm?.let { add("Regen heute" to "${fmt(it, 1)} mm") }
        snowCm?.let { add("Schnee" to "${fmt(it, 1)} cm") }
        luminosityWm2?.let { add("Sonne" to "$it W/m²") }
    }

    companion object {
        private val COMPASS = arrayOf("N", "NNO", "NO", "ONO", "O", "OSO", "SO", "SSO", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
        // 16 Sektoren zu je 22,5°: (deg + 11,25) / 22,5 ganzzahlig gerechnet
        fun compass(deg: Int): String = COMPASS[(((deg % 360 + 360) % 360) * 4 + 45) / 90 % 16]
        /**
         * `Locale.GERMANY` uses a decimal comma, so 21.54 with one decimal becomes "21,5".
         */
        private fun fmt(v: Double, dec: Int): String = String.format(Locale.GERMANY, "%.${dec}f", v)

        /**
         * For example, 72 °F gives 40*5/9 ≈ 22.2 °C.
         */
        private fun fToC(f: Int) = (f - 32) * 5.0 / 9.0
        /**
         * For example, r012 is 12 hundredths of an inch, which is 3.048 mm.
         */
        private fun hInchToMm(h: Int) = h * 0.254 // Hundertstel-Zoll -> mm
        private fun mphToKmh(mph: Int) = mph * 1.609344
        private fun tenthHpaToHpa(t: Int) = t / 10.0

        /**
         * Only digits and minus pass the filter, so a dotted placeholder such as "..." yields null
         * and leaves that field unset.
         */
        private fun num(s: String?): Int? = s?.takeIf { it.all { c -> c.isDigit() || c == '-' } }?.toIntOrNull()

        /**
         * Parst Wetter aus einem APRS-Kommentar. Sucht die Standardfelder positionsunabhängig.
         * Wind-Richtung/-Geschwindigkeit steht typisch direkt nach dem Symbol ("DDD/SSS").
         */
        fun parse(comment: String): AprsWeather? {
            if (comment.isBlank()) return null

            var windDir: Int? = null
            var windMph: Int? = null
            // DDD/SSS (direkt hinter dem Symbol)
            Regex("""(?:^|[_\s])(\d{3}|\.{3})/(\d{3}|\.{3})""").find(comment)?.let {
                // A "..." placeholder in either position gives null through `num`. The match needs
                // the string start, an underscore or whitespace before it.
                windDir = num(it.groupValues[1]); windMph = num(it.groupValues[2])
            }

            fun grab(ch: Char, digits: Int): Int? {
                // The value is either a minus plus digits-1 characters or exactly digits
                // characters. For example, "t-05" gives -5 and "t072" gives 72. The first match in
                // the comment is used.
                val m = Regex("${ch}(-[\\d.]{${digits - 1}}|[\\d.]{$digits})").find(comment) ?: return null
                return num(m.groupValues[1])
            }

            val gust = grab('g', 3)
            val tF = grab('t', 3)
            val r1 = grab('r', 3)
            val rp = grab('p', 3)
            val rh = grab('P', 3)
            val hum = grab('h', 2)
            val bar = grab('b', 5)
            // Uppercase `L` is preferred; lowercase `l` carries the value minus 1000, so "l123"
            // becomes 1123 W/m².
            val lum = grab('L', 3) ?: grab('l', 3)?.let { it + 1000 }
            val snow = grab('s', 3)

            val w = AprsWeather(
                windDirDeg = windDir,
                windKmh = windMph?.let(::mphToKmh),
                gustKmh = gust?.let(::mphToKmh),
                tempC = tF?.let(::fToC),
                rain1hMm = r1?.let(::hInchToMm),
                rain24hMm = rp?.let(::hInchToMm),
                rainTodayMm = rh?.let(::hInchToMm),
                // h00 bedeutet oft 100 %
                humidityPct = hum?.let { if (it == 0) 100 else it },
                pressureHpa = bar?.let(::tenthHpaToHpa),
                luminosityWm2 = lum,
                snowCm = snow?.let { it * 2.54 },
            )
            // The built object is discarded unless `any` holds.
            return w.takeIf { it.any }
        }

        /** Entfernt die Wetter-Blöcke aus dem Kommentar. */
        fun stripWeather(comment: String): String {
            var c = comment
            // Wind DDD/SSS direkt hinter einem Symbol (oder String-Start)
            c = Regex("""(?:^|[_\s])(?:\d{3}|\.{3})/(?:\d{3}|\.{3})""").replace(c, " ")
            // Einzelnes Feld-Token: Buchstabe + 2–5 Ziffern/Punkte (Luminosität darf 4-stellig sein,
            // z. B. "L1477").
            c = Regex("""[gtrpPhbLls]-?[\d.]{2,5}""").replace(c, " ")
            return c.replace(Regex("""\s+"""), " ").trim()
        }
    }
}
