package com.amplitude

/**
 * Per-capture values that are never serialized. A data class, so two fresh instances compare
 * equal when nodes are diffed.
 */
data class TransientProps(
    var snapshotProvider: SnapshotProvider? = null,
)
