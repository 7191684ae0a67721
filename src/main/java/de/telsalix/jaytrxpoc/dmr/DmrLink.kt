package de.telsalix.jaytrxpoc.dmr

/** Eine DMR-Netzsitzung (MMDVM/Homebrew oder REWIND), wie DmrSession sie führt. */
interface DmrLink {
    enum class State { OFFLINE, CONNECTING, ONLINE, ERROR }

    val state: State
    /** Entscheidet, ob ein Durchgang (Ziel, Gruppe?) abgespielt wird. */
    var wants: (Int, Boolean) -> Boolean
    /** Ein Durchgang wird gerade verfolgt. */
    val hasCall: Boolean
    /** Trägt alle Sprechgruppen (MMDVM) statt nur [tg]. */
    val carriesAll: Boolean
    val tg: Int

    fun start()
    fun stop()
    /** Laufenden Durchgang nicht mehr ausgeben. */
    fun silence()
    /** Laufenden Durchgang nach [wants] neu bewerten. */
    fun recheck()
    fun resubscribe()

    fun txStart(dst: Int, group: Boolean)
    /** 27 Byte = 3 AMBE-Frames zu je 9 Byte. */
    fun txAudio(frames: ByteArray)
    fun txEnd(dst: Int, group: Boolean)
}
