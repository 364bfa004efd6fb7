package com.amplitude

/**
 * Timeouts of an upload request. They are short, so an unreachable server holds neither the queue
 * nor the process exit (where [ShutdownFlushHook] flushes) for long.
 */
internal data class ReplayOptions(
    val connectTimeoutMs: Int = 5000,
    val readTimeoutMs: Int = 5000,
)
