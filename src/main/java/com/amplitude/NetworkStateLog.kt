/*
 * A log message naming the network as metered or unmetered from one flag.
 */
package com.amplitude

class NetworkStateLog(private val isUnmetered: Boolean) : () -> String {
    override fun invoke(): String = "Network is ${if (isUnmetered) "unmetered" else "metered"}"
}
