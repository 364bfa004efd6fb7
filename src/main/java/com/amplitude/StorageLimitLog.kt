/*
 * Lazily builds the warning for a stored file deleted over the byte limit.
 */
package com.amplitude

class StorageLimitLog(
    private val fileName: String,
    private val limitBytes: Long,
) : () -> String {
    override fun invoke(): String = "Deleted $fileName: stored replay data exceeded $limitBytes bytes"
}
