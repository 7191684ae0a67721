/*
 * Holds one talkgroup's talker, updated in place by MonitorStore.
 */
package de.telsalix.jaytrxpoc.data

/**
 * stoppedAt is 0 while a talk is still running.
 */
data class LiveTalker(
    val tg: Int,
    var call: String,
    var active: Boolean,
    var startedAt: Long,
    var stoppedAt: Long
)
