/*
 * Replay event that carries incremental snapshot data as its payload.
 */
package com.amplitude

class IncrementalSnapshotEvent(
    data: Any,
    timestamp: Long,
    sequenceId: Long,
) : ReplayEvent(EventType.IncrementalSnapshot.value, timestamp, data, sequenceId)
