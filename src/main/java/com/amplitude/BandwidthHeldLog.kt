/*
 * A lazy message for a held upload, formatted only when INFO logging is enabled.
 */
package com.amplitude

class BandwidthHeldLog(
    private val bytes: Long,
    private val used: Long,
    private val limit: Int,
) : () -> String {
    override fun invoke(): String =
        "Upload of $bytes bytes held until an unmetered network or the next day: " +
            "$used of $limit metered bytes used"
}
