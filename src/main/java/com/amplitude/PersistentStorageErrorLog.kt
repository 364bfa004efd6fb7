/*
 * A log message for a failure while listing stored files, carrying the error's text.
 */
package com.amplitude

class PersistentStorageErrorLog(private val message: String) : () -> String {
    override fun invoke(): String = "Error listing stored files: $message"
}
