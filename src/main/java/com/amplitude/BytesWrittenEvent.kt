/*
 * A lazy message carrying a stored event's byte size, formatted only when logged.
 */
package com.amplitude

class BytesWrittenEvent(private val bytes: Long) : () -> String {
    override fun invoke(): String = "Storing event of $bytes bytes"
}
