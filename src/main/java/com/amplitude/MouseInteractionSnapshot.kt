/*
 * Wraps mouse interaction data as an incremental snapshot event carrying its timestamp and
 * sequence id.
 */
package com.amplitude

internal class MouseInteractionSnapshot(
    mouseInteractionData: MouseInteractionData,
    timestamp: Long,
    sequenceId: Long
) : SnapshotEvent(
        EventType.IncrementalSnapshot.value,
        timestamp,
        mouseInteractionData,
        sequenceId
    )
