/*
 * Lazily builds a message giving how long a snapshot took after capture.
 */
package com.amplitude

class SnapshotDurationLog(
    private val durationMs: Long,
) : () -> String {
    override fun invoke(): String = "Snapshot processed $durationMs ms after capture."
}
