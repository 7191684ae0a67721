/*
 * Holds one network's connection settings and its talkgroup list, and converts them to and from
 * one pipe-separated line. serialize writes the fields in a fixed index order, and deserialize
 * reads them back by position.
 */
package de.telsalix.jaytrxpoc.data

/** Verbindungsprofil eines Funknetzes, als |-getrennte Zeile speicherbar. */
data class NetworkProfile(
    var name: String,
    var host: String,
    var tcpPort: Int,
    var udpPort: Int,
    var call: String,
    var authKey: String,
    var primaryTg: Int,
    var monitor: String,
    var opName: String = "",
    var location: String = "",
    var liveServerKey: String = "status.thueringen.link",
    var clusterTg: Int = 0,
    var website: String = "",
) {
    /**
     * This is declared in the class body, so tgs is left out of equals, hashCode, toString and
     * copy.
     */
    val tgs = mutableListOf<TgEntry>()

    /**
     * Each pipe inside a field becomes a slash so that the field count stays fixed. Index 10 holds
     * the talkgroups.
     */
    fun serialize(): String = listOf(
        name, host, tcpPort, udpPort, call, authKey, primaryTg, monitor,
        opName, location, TgEntry.listToString(tgs), liveServerKey, clusterTg, website,
    ).joinToString("|") { it.toString().replace("|", "/") }

    companion object {
        fun deserialize(s: String): NetworkProfile? {
            val p = s.split("|")
            // Fewer than eight fields yields null. Unparsable numbers fall back to defaults, for
            // example a port of "abc" becomes 5300.
            if (p.size < 8) return null
            return NetworkProfile(
                p[0], p[1], p[2].toIntOrNull() ?: 5300, p[3].toIntOrNull() ?: 5300,
                p[4], p[5], p[6].toIntOrNull() ?: 0, p[7],
                p.getOrNull(8) ?: "", p.getOrNull(9) ?: "",
                p.getOrNull(11) ?: "status.thueringen.link",
                p.getOrNull(12)?.toIntOrNull() ?: 0,
                p.getOrNull(13) ?: "",
            ).also { it.tgs.addAll(TgEntry.listFromString(p.getOrNull(10))) }
        }
    }
}
