/*
 * Formats the snapshot completion message with its elapsed milliseconds, only when invoked.
 */
package com.amplitude

class SnapshotCompleteMessage(private val elapsedMillis: Long) : () -> String {
    override fun invoke(): String {
        return "snapshot complete ($elapsedMillis ms)"
    }
}
