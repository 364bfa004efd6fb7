/*
 * Builds a storage config update failure message from an exception, only when invoked.
 */
package com.amplitude

class StorageConfigErrorMessage(private val exception: Exception) : () -> String {
    override fun invoke(): String {
        return "Error updating config from storage: $exception"
    }
}
