package com.amplitude

internal class MouseInteractionSnapshot(
    mouseInteractionData: MouseInteractionData,
    timestamp: Long,
    snapshotDuration: Long
) : SnapshotEvent(
        SnapshotType.IncrementalSnapshot.code(),
        timestamp,
        mouseInteractionData,
        snapshotDuration
    )
