package com.amplitude

import java.io.File

/**
 * Logged after each write; the size is read when the message is built.
 */
class FileRolledEvent(private val file: File) : () -> String {
    /**
     * File.length() gives 0 for a missing file rather than throwing.
     */
    override fun invoke(): String = "Wrote to ${file.name}, now ${file.length()} bytes"
}
