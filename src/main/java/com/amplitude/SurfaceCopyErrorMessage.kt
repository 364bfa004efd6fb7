/*
 * Builds log text with the error code of a failed surface-to-bitmap copy.
 */
package com.amplitude

internal class SurfaceCopyErrorMessage(private val errorCode: Int) : () -> String {
    override fun invoke(): String {
        return "Failed to copy surface view to bitmap: $errorCode"
    }
}
