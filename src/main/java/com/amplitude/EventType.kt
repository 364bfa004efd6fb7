package com.amplitude

/**
 * Top-level replay event kinds, numbered as in rrweb's event format.
 */
enum class EventType(val value: Int) {
    /**
     * These numbers are written into events as rrweb's type, so keep them fixed.
     */
    DomContentLoaded(0),
    Load(1),
    FullSnapshot(2),
    IncrementalSnapshot(3),
    Meta(4),
    Custom(5),
    Plugin(6),
}
