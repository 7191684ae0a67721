package de.telsalix.jaytrxpoc.net

// Ereignisse, die die Engine melden muss
interface ReflectorListener {
    fun onAudio(pcm: ByteArray, seq: Int)
    fun onTalkerStart(tg: Int, call: String)
    fun onTalkerStop(tg: Int, call: String)
    fun onDisconnected()
    fun onAuthOk(clientId: Int)          // Anmeldung bestätigt
    fun onBlocked(text: String)          // Sperr-Ursache
    fun onPrivCall(text: String)         // privater Ruf an diese Station
    fun onQsyRequest(tg: Int)            // Gruppenwechsel angefordert
    /**
     * When omitted, level defaults to "info".
     */
    fun onLog(msg: String, level: String = "info")
}
