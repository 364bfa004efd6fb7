package com.amplitude

/**
 * One request to the upload queue; [event] is null for [QueueOp.FLUSH].
 */
internal data class QueueItem(
    val op: QueueOp,
    val event: ReplayEvent?,
)
