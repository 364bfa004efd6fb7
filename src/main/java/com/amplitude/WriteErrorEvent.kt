/*
 * Lazily builds the message for an error hit while storing an event.
 */
package com.amplitude

class WriteErrorEvent(private val error: Throwable) : () -> String {
    override fun invoke(): String = "Error storing event: $error"
}
