/*
 * Holds integer message-type codes and the protocol version as compile-time constants. Codes can
 * repeat: 0x01 is both HEARTBEAT and UDP_HEARTBEAT, and 0x66 is both UDP_FLUSH and NODE_JOINED.
 */
package de.telsalix.jaytrxpoc.net

object Msg {
    const val HEARTBEAT       = 0x01
    const val SERVER_INFO     = 0x64
    const val UDP_AUDIO       = 0x65
    const val UDP_FLUSH       = 0x66

    /** Reine UDP-Keepalive (kein Inhaltspaket) */
    const val UDP_HEARTBEAT = 0x01

    const val REQUEST_QSY     = 0x6D
    const val SELECT_TG       = 0x6A
    const val TG_MONITOR      = 0x6B

    // Auth
    const val AUTH_CHALLENGE  = 0x0A
    const val AUTH_RESPONSE   = 0x0B
    const val AUTH_OK         = 0x0C
    const val ERROR           = 0x0D

    const val NODE_JOINED     = 0x66
    const val NODE_LEFT       = 0x67
    const val TALKER_START    = 0x68
    const val TALKER_STOP     = 0x69
    const val NODE_INFO       = 0x6F  // 111

    const val PROTO_VER       = 0x05
}
