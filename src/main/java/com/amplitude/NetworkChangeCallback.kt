package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

/**
 * Keeps the bandwidth rule on the current network, and flushes when the network becomes
 * unmetered, so that uploads held back on a metered one go out.
 */
internal class NetworkChangeCallback(private val sr: SessionReplay) : (Boolean) -> Unit {
    override fun invoke(isUnmetered: Boolean) {
        val wasUnmetered = sr.bandwidthThrottler.isUnmetered
        sr.bandwidthThrottler.isUnmetered = isUnmetered
        // Flushes only on a metered-to-unmetered change; repeated unmetered reports don't flush
        // again.
        if (isUnmetered && !wasUnmetered) {
            sr.flush()
        }
    }
}
