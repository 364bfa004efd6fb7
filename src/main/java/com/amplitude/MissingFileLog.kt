/*
 * A log message saying the current storage file is missing, so nothing uploads.
 */
package com.amplitude

class MissingFileLog(private val fileName: String) : () -> String {
    override fun invoke(): String = "Current storage file $fileName is missing, nothing to upload"
}
