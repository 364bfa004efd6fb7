package com.amplitude

/**
 * A full snapshot: the document node [id] holding the whole tree, at scroll offset zero.
 */
class FullSnapshotEvent(
    data: Any,
    timestamp: Long,
    sequenceId: Long,
    id: Int,
) : ReplayEvent(
    EventType.FullSnapshot.value,
    timestamp,
    mapOf(
        "node" to mapOf("type" to NodeType.Document.value, "id" to id, "childNodes" to listOf(data)),
        "initialOffset" to mapOf("left" to 0, "top" to 0),
    ),
    sequenceId,
)
