/*
 * A log message that shows the remote config as the given JSON text.
 */
package com.amplitude

class RemoteConfigLog(private val json: String) : () -> String {
    override fun invoke(): String = "Remote config: $json"
}
