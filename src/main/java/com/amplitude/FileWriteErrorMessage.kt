/*
 * Lazily formats a file write error log line from the cause's message text.
 */
package com.amplitude

class FileWriteErrorMessage(private val cause: Throwable) : () -> String {
    override fun invoke(): String = "Error writing to file: ${cause.message}"
}
