/*
 * Lazily builds the message logged when recording fails to start.
 */
package com.amplitude

class StartupFailureLog(
    private val error: Throwable,
) : () -> String {
    override fun invoke(): String = "Failed to start recording: $error"
}
