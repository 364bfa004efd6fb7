package com.amplitude

/**
 * Renders a node's image content on demand and returns its encoded form (the node's
 * renderedStyle), or null when there is nothing to show.
 */
interface SnapshotProvider {
    /**
     * Each call renders again. A null result leaves the node without a rendered style.
     */
    fun captureSnapshotKey(
        privacyResolver: ViewPrivacyResolver,
        logger: AdvancedLogger,
    ): String?
}
