/*
 * A fixed registry of live-status brokers, looked up by key; the empty OFF_KEY means "off" and has
 * no entry in list.
 */
package de.telsalix.jaytrxpoc.data

/** Bekannte Live-Server. */
object LiveServers {
    const val OFF_KEY = ""
    val list = listOf(
        // WS über :443 (wss)
        LiveServer("status.thueringen.link", "FM-FunkNetz (DE)",
            "status.thueringen.link", 443, true, "/mqtt",
            "/server/statethr/1",
            "svxreflector/trunk/fm-funknetz"),
        // Kein WS → direkt tcp:// auf :1883
        LiveServer("svx.greenwave.org.ua", "FM-Ukraine",
            "svx.greenwave.org.ua", 1883, false, null,
            "/server/statethr/1"),
        LiveServer("oe-verbund", "OE-Verbund (AT)",
            "status.thueringen.link", 443, true, "/mqtt",
            "/server/oe/statethr/1"),
    )

    /**
     * Returns the first entry with a matching key, and null for OFF_KEY because no entry has an
     * empty key.
     */
    fun byKey(key: String): LiveServer? = list.firstOrNull { it.key == key }
    /**
     * Unknown keys and OFF_KEY both show "Aus".
     */
    fun labelOf(key: String): String = byKey(key)?.label ?: "Aus"
    /**
     * OFF_KEY comes first, then the keys in list order.
     */
    fun cycleKeys(): List<String> = listOf(OFF_KEY) + list.map { it.key }
}
