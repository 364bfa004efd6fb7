package com.amplitude

/**
 * Runs at JVM exit: uploads what the queue has stored. Nothing can be reported there, so every
 * failure is swallowed.
 */
internal class ShutdownFlushHook(private val queue: ReplayEventQueue) : Thread() {
    override fun run() {
        // Only a ReplayUploadQueue can flush. Any other queue keeps its events as stored.
        try {
            (queue as? ReplayUploadQueue)?.flush()
        } catch (e: Throwable) {
            // The process is exiting.
        }
    }
}
