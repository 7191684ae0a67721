package de.telsalix.jaytrxpoc.net

/**
 * Monitor-TGs aus dem "tgMonitor"-String, z.B. "7100,27184+,26"
 * -> drei Monitor-TGs in Konfig-Reihenfolge.
 * Ein '+' direkt HINTER einer TG markiert sie als "priorisiert".
 */
data class MonitorTgs(
    /** Monitor-TGs in Konfig-Reihenfolge. */
    val list: List<Int>,
    /** Monitor-TG -> Prioritaet (Anzahl der '+' hinter der TG im Rohstring, 0 = normal). */
    val prio: Map<Int, Int>,
)
