package de.telsalix.jaytrxpoc.data

/**
 * Statische Liste bekannter Reflektor-Defaults.
 *
 * Erweitern: einfach weitere Instanzen als Eintrag hinzufügen.
 */
object ReflectorPresets {

    data class Preset(val label: String, val host: String, val port: Int)

    /**
     * match() compares the trimmed input host case-insensitively against these hosts, so store
     * preset hosts without surrounding spaces.
     */
    val all: List<Preset> = listOf(
        Preset(label = "reflector-network.de", host = "reflector-network.de", port = 5308),
    )

    /** Erkennt, ob [host]:[port] exakt einem bekannten Preset entspricht. */
    fun match(host: String, port: Int): Preset? =
        all.firstOrNull { it.host.equals(host.trim(), ignoreCase = true) && it.port == port }
}
