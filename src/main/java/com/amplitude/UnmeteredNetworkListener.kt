package com.amplitude

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Follows the default network and tells [callback] whether it is unmetered each time its
 * capabilities change.
 */
internal class UnmeteredNetworkListener(
    private val context: Context,
    private val logger: AdvancedLogger,
) {
    /**
     * Runs on ConnectivityManager's callback thread, not necessarily the main thread. Set it
     * before start to see the first report.
     */
    var callback: ((Boolean) -> Unit)? = null

    /** SessionReplay stops listening both in stop() and in shutdown(); only a registered one unregisters. */
    private var isRegistered = false

    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                val unmetered = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                logger.log(NetworkStateLog(unmetered))
                callback?.invoke(unmetered)
            }
        }

    /**
     * Looked up on every use rather than held.
     */
    private val connectivityManager: ConnectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Synchronized
    fun start() {
        if (!isRegistered) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            isRegistered = true
        }
    }

    /**
     * Unregistering a callback that isn't registered throws, which the flag prevents.
     */
    @Synchronized
    fun stop() {
        if (isRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            isRegistered = false
        }
    }
}
