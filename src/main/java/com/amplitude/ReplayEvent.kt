package com.amplitude

/**
 * One replay event in rrweb's shape (type, data, timestamp). Events the library emits carry the
 * next [sequenceId]; events relayed from a web page carry [windowId] instead.
 */
open class ReplayEvent(
    val type: Int,
    val timestamp: Long,
    val data: Any?,
    val sequenceId: Long? = null,
    val windowId: Long? = null,
)
