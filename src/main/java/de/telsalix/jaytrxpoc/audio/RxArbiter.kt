package de.telsalix.jaytrxpoc.audio

/**
 * RxArbiter — decides which receive side (FM or DMR) currently owns the voice path.
 *
 * A side claims ownership and keeps it for a hold time after its last activity; an optional
 * pin restricts claims to one side.
 */
object RxArbiter {
    enum class Mode { NONE, FM, DMR }

    private const val RELEASE_MS = 700L
    /**
     * Example: a modeHoldSec of 0 still yields 700 ms, and the default 60 yields 60000 ms.
     */
    private val holdMs get() = maxOf(RELEASE_MS, modeHoldSec * 1000L)    // at least the short idle gap

    // Hold time of a side after its last activity.
    @Volatile var modeHoldSec: Int = 60

    @Volatile private var owner = Mode.NONE
    @Volatile private var lastAt = 0L

    // Pin: while set to FM/DMR, only that side may claim (unless forced); the other side is blocked.
    @Volatile var pinned: Mode = Mode.NONE

    val current: Mode get() = owner

    /** Owning side, or NONE once the hold time since its last activity has passed. */
    fun heldSide(): Mode {
        val o = owner
        if (o == Mode.NONE) return Mode.NONE
        // This only reports expiry. The owner stays set until the next claim or clearHold.
        return if (System.currentTimeMillis() - lastAt > holdMs) Mode.NONE else o
    }

    /** Tries to take ownership for [m]. [force] ignores the pin and drops the current owner. */
    fun claim(m: Mode, force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        synchronized(this) {
            if (pinned != Mode.NONE && m != pinned && !force) return false
            if (force) owner = Mode.NONE
            // An expired hold of another side is dropped. The same side keeps ownership regardless
            // of age.
            if (owner != m && now - lastAt > holdMs) owner = Mode.NONE
            if (owner == Mode.NONE) owner = m
            // False while the other side is still inside its hold time.
            return if (owner == m) { lastAt = now; true } else false
        }
    }

    /** Refresh lastAt only for the current owner. */
    fun touch(m: Mode) {
        val now = System.currentTimeMillis()
        synchronized(this) { if (owner == m) lastAt = now }
    }

    /** Force ownership to [m] regardless of the current owner and hold time. */
    fun mark(m: Mode) {
        val now = System.currentTimeMillis()
        synchronized(this) { owner = m; lastAt = now }
    }

    /** Starts the hold timer for the current owner; ownership stays until the hold time expires. */
    fun release(m: Mode) {
        val now = System.currentTimeMillis()
        synchronized(this) { if (owner == m) lastAt = now }
    }

    /** Remove the hold entirely. */
    fun clearHold() {
        // With lastAt at zero, any later claim sees the hold as expired.
        synchronized(this) { owner = Mode.NONE; lastAt = 0L }
    }
}
