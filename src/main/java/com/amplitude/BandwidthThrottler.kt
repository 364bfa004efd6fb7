package com.amplitude

/**
 * Holds uploads on a metered network to [bandwidthLimitBytes] per day; on an unmetered network
 * everything goes and nothing is counted. The day's usage is kept in storage preferences, so it
 * survives restarts.
 */
internal class BandwidthThrottler(
    private val bandwidthLimitBytes: Int,
    private val storage: EventStorage,
    private val sessionReplayLogger: AdvancedLogger,
) {
    @Volatile
    var isUnmetered = false

    /**
     * Counts [bytes] against the current window.
     *
     * @return false when they don't fit: the upload waits for a later flush
     */
    @Synchronized
    fun tryUse(bytes: Long): Boolean {
        if (isUnmetered) {
            return true
        }
        val now = System.currentTimeMillis()
        val windowStart = storage.getPreference(WINDOW_START_KEY)?.toLongOrNull()
        val used =
            if (windowStart == null || now - windowStart >= WINDOW_MS) {
                storage.putPreference(WINDOW_START_KEY, now.toString())
                0L
            } else {
                storage.getPreference(BYTES_USED_KEY)?.toLongOrNull() ?: 0L
            }
        // For example, with limit 1000, used 900 and 200 bytes requested, the upload is held and
        // used stays 900.
        if (used + bytes > bandwidthLimitBytes) {
            // Persists the count even when the upload is held, so the zero of a fresh window is
            // stored.
            storage.putPreference(BYTES_USED_KEY, used.toString())
            sessionReplayLogger.logInfo(BandwidthHeldLog(bytes, used, bandwidthLimitBytes))
            return false
        }
        storage.putPreference(BYTES_USED_KEY, (used + bytes).toString())
        return true
    }

    companion object {
        /**
         * 86,400,000 ms.
         */
        const val WINDOW_MS = 24L * 60 * 60 * 1000
        const val WINDOW_START_KEY = "bandwidth-window-start"
        const val BYTES_USED_KEY = "bandwidth-bytes-used"
    }
}
