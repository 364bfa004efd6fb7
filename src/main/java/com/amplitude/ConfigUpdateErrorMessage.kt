/*
 * Builds log text for a failed remote config update, on demand.
 */
package com.amplitude

internal class ConfigUpdateErrorMessage(private val error: Exception) : () -> String {
    override fun invoke(): String {
        return "Error updating config from remote: $error"
    }
}
