package de.telsalix.jaytrxpoc.sstv

/**
 * Callbacks for an SSTV session.
 *  send     — a frame of encoded data
 *  sidetone — audio samples
 *  end      — the session is over
 */
class SstvLink(
    val send: (ByteArray) -> Unit,
    val sidetone: (ShortArray) -> Unit,
    val end: () -> Unit,
)
