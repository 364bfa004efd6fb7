/*
 * Log message for when low memory stops the recording.
 */
package com.amplitude

object LowMemoryLog : () -> String {
    override fun invoke(): String = "Low memory: recording stops until a new session finds memory back."
}
