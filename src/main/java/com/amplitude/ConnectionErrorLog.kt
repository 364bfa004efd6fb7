/*
 * Lazily formats a connection error log line from the throwable's string form.
 */
package com.amplitude

class ConnectionErrorLog(private val error: Throwable) : () -> String {
    override fun invoke(): String = "Connection Error: $error"
}
