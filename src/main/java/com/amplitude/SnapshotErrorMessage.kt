/*
 * Formats a snapshot-processing error into log text only when invoked, using the throwable's
 * string form.
 */
package com.amplitude

public class SnapshotErrorMessage(public val error: Throwable) : () -> String {
    override fun invoke() = "Error processing snapshot: $error"
}
