/*
 * Keeps a synchronized in-memory map from call signs to first names, seeded with fixed entries and
 * extended by put() or a background download. Queries and put() keys pass through normalize(),
 * while downloaded keys are only upper-cased, so a downloaded key that keeps a '-' suffix is never
 * matched. Repeater calls never yield a name.
 */
package de.telsalix.jaytrxpoc.data

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

object CallNames {
    private val names: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf<String, String>(
        "DX1AAA" to "Anna",
        "DX2BBB" to "Bernd",
        "DX3CCC" to "Clara",
        "DX4DDD" to "David",
        "DX5EEE" to "Erik",
        "DX6FFF" to "Frieda",
        "DX7GGG" to "Georg",
        "DX8HHH" to "Hanna",
    ))

    private const val NAME_DB_URL = "https://dashboard.fm-funknetz.de/data/name.txt"

    // Repeater-Prefixe (greifen auch bei SSID-Suffix, da normalize() ihn abschneidet).
    private val repeaterPrefixes = listOf("DB0", "DM0", "DO0")

    /**
     * Drops everything from the first '-', e.g. " db0abc-5 " becomes "DB0ABC"; blank input yields
     * "".
     */
    fun normalize(call: String): String = call.trim().split('-')[0].uppercase()

    fun isRepeater(call: String): Boolean {
        val up = normalize(call)
        return repeaterPrefixes.any { up.startsWith(it) }
    }

    fun firstName(call: String): String? =
        if (call.isBlank() || isRepeater(call)) null else names[normalize(call)]

    fun put(call: String, name: String) {
        names[normalize(call)] = name
    }

    // Lädt die Rufzeichen→Vorname-DB im Hintergrund. Pro Zeile (Felder durch Leerraum
    // getrennt) wird Feld 2 (Rufzeichen) auf Feld 3 (Vorname) abgebildet.
    fun loadFromUrl() {
        // Each call starts a new thread and returns at once; a failure is only logged, and entries
        // stored before it stay in the map.
        Thread {
            try {
                val conn = (URL(NAME_DB_URL).openConnection() as HttpURLConnection).apply {
                    setRequestProperty("User-Agent", "jaytrxPoc/0.1")
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                var count = 0
                conn.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        val f = line.trim().split(Regex("\\s+"))
                        if (f.size >= 3) {
                            // Later lines and repeated loads overwrite any existing entry for that
                            // key, including the seeded ones.
                            names[f[1].uppercase()] = f[2]
                            count++
                        }
                    }
                }
                Log.i("jaytrxPoc", "Namens-DB geladen: $count Einträge")
            } catch (e: Exception) {
                Log.w("jaytrxPoc", "Namens-DB laden fehlgeschlagen: ${e.message}")
            }
        }.start()
    }
}
