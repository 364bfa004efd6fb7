/*
 * A log message for a delete of a file path that does not exist.
 */
package com.amplitude

class MissingFileEvent(private val filePath: String) : () -> String {
    override fun invoke(): String = "Cannot delete $filePath: file does not exist"
}
