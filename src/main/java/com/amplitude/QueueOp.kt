package com.amplitude

/**
 * What the upload queue does with a [QueueItem]: store its event, or upload the finished files.
 */
internal enum class QueueOp {
    /**
     * FLUSH items carry no event; WRITE items carry the event to store.
     */
    WRITE,
    FLUSH,
}
