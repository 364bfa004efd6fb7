package com.amplitude

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Reads whether the active network is unmetered (e.g. Wi-Fi); no active network counts as metered.
 */
internal class UnmeteredConnectivityChecker(
    private val context: Context,
    private val logger: AdvancedLogger,
) {
    fun isUnmetered(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork is null when offline, giving null capabilities and so false.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        val unmetered = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?: false
        // Logged on every check, whatever the answer.
        logger.log(NetworkStateLog(unmetered))
        return unmetered
    }
}
