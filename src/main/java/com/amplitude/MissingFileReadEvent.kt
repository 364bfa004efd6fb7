/*
 * A log message for a read of a URI whose file does not exist.
 */
package com.amplitude

class MissingFileReadEvent(private val uri: String) : () -> String {
    override fun invoke(): String = "Cannot read $uri: file does not exist"
}
