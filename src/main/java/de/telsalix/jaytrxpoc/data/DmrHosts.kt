/*
 * Loads a whitespace-separated server list from a local file into Host records and keeps the
 * parsed list in memory. all() parses the file on first use and caches the result, even an empty
 * one, so the in-memory list only changes again through download(). group() and groupsPresent()
 * are both derived from all(). download() fetches the list over HTTP, parses it, and replaces both
 * file and cache only when at least 10 entries result.
 */
package de.telsalix.jaytrxpoc.data

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** DMR_Hosts.txt laden/parsen.
 *  Eine Zeile je NAME ID Host Passwort Port; Gruppe = Name-Prefix vor "_". */
class DmrHosts(ctx: Context) {

    data class Host(
        val name: String,
        val id: String,
        val host: String,
        val password: String,
        val port: Int,
    ) {
        /** BM / DMR+ / FreeDMR / TGIF / FreeSTAR / HB / sonst */
        val group: String get() = name.substringBefore('_').ifBlank { "?" }
        val isBrandmeister: Boolean
            get() = group.equals("BM", true) || host.contains("brandmeister", true)

        /**
         * Text after the first underscore, or the whole name if there is none; e.g.
         * "BM_Germany_2621" gives "Germany_2621".
         */
        val label: String get() = name.substringAfter('_', name)
    }

    /**
     * The hosts directory is created at construction, so the write in download() always has a
     * parent directory.
     */
    private val file = File(File(ctx.filesDir, "hosts").apply { mkdirs() }, "DMR_Hosts.txt")
    /**
     * Null until the first all() or a successful download(); an empty result is cached too.
     */
    private var cache: List<Host>? = null

    fun loaded(): Boolean = file.exists()

    fun ageText(): String {
        if (!file.exists()) return "nicht geladen"
        // Whole hours, truncated: 47.9 h shows "vor 47 h", while 72 h shows "vor 3 Tagen".
        val h = (System.currentTimeMillis() - file.lastModified()) / 3_600_000
        return when {
            h < 1 -> "aktuell"
            h < 48 -> "vor $h h"
            else -> "vor ${h / 24} Tagen"
        }
    }

    fun all(): List<Host> = cache ?: (
        if (file.exists()) runCatching { parse(file.readText()) }.getOrDefault(emptyList())
        else emptyList()
    ).also { cache = it }

    fun group(g: String): List<Host> = all()
        .filter { it.group.equals(g, ignoreCase = true) }
        .sortedBy { it.label.lowercase() }

    /** Gruppen in fester Reihenfolge (BM zuerst), nur vorhandene; übrige alphabetisch dahinter. */
    fun groupsPresent(): List<String> {
        val have = all().map { it.group }.toSet()
        // Known groups keep the GROUPS order and the rest follow alphabetically; e.g. {TGIF, XY,
        // BM} gives [BM, TGIF, XY].
        return GROUPS.filter { it in have } + (have - GROUPS.toSet()).sorted()
    }

    /** Download + lokale Datei + Cache erneuern. Liefert einen Ergebnis-Text. */
    fun download(): String = try {
        val conn = URL(URL_PISTAR).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) JaYTrX-App (Pi-Star compatible)")
        // Reading responseCode sends the request; a non-200 status returns an error text and
        // leaves file and cache unchanged.
        if (conn.responseCode != 200) {
            val code = "HTTP ${conn.responseCode}"
            conn.disconnect()
            "Fehler: $code"
        }
        else {
            val txt = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val parsed = parse(txt)
            // Fewer than 10 entries counts as a failure, so the previous file and cache stay in
            // place.
            if (parsed.size < 10) "Fehler: Liste leer"
            else {
                file.writeText(txt); cache = parsed
                "${parsed.size} Server"
            }
        }
    } catch (e: Exception) { "Fehler: ${e.message}" }

    private fun parse(text: String): List<Host> = text.lineSequence().mapNotNull { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return@mapNotNull null
        // Lines with fewer than five fields or a non-numeric port are skipped, and fields after
        // the fifth are ignored, so a password cannot contain whitespace.
        val p = line.split(Regex("\\s+"))
        if (p.size < 5) return@mapNotNull null
        val port = p[4].toIntOrNull() ?: return@mapNotNull null
        Host(p[0], p[1], p[2], p[3], port)
    }.toList()

    companion object {
        const val URL_PISTAR = "https://www.pistar.uk/downloads/DMR_Hosts.txt"
        val GROUPS = listOf("BM", "DMR+", "FreeDMR", "TGIF", "FreeSTAR", "HB")
    }
}
