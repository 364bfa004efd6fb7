/*
 * Builds, only when invoked, a message giving a dropped snapshot's delay.
 */
package com.amplitude

class SlowSnapshotLog(
    private val durationMs: Long,
) : () -> String {
    override fun invoke(): String = "Dropping a snapshot processed $durationMs ms after capture (over 500 ms)."
}
