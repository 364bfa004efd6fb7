/*
 * Lazily builds the warning for a failed upload, with the error's text.
 */
package com.amplitude

class UploadErrorLog(
    private val error: Throwable,
) : () -> String {
    override fun invoke(): String = "Upload failed: $error"
}
