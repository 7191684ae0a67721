package de.telsalix.jaytrxpoc.data

/** Ein Live-Signal-Server (MQTT-Broker). */
data class LiveServer(
    val key: String,           // Schlüssel ("" = aus)
    val label: String,         // Anzeigename
    val host: String,          // Broker-Host
    val port: Int,             // Broker-Port
    val tls: Boolean,          // wss bzw. ssl statt ws bzw. tcp
    val wsPath: String?,       // null = tcp/ssl statt ws/wss
    val topic: String,         // Status-Topic
    val clientBase: String = "",
) {
    val uri: String get() = if (wsPath != null)
        "${if (tls) "wss" else "ws"}://$host:$port$wsPath"
    else
        "${if (tls) "ssl" else "tcp"}://$host:$port"
}
