/*
 * Formats a snapshot outcome with its failure message and timestamp; on success the text reads
 * "snapshot null".
 */
package com.amplitude

class SnapshotResultMessage(
    private val result: Result<*>,
    private val timestamp: Long,
) : () -> String {
    override fun invoke(): String {
        val failure = result.exceptionOrNull()
        return "snapshot ${failure?.message} @ $timestamp ms"
    }
}
