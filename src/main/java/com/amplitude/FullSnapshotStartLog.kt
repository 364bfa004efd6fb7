/*
 * Log message marking the start of full snapshot processing.
 */
package com.amplitude

object FullSnapshotStartLog : () -> String {
    override fun invoke(): String = "Processing a full snapshot."
}
