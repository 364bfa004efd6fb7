package com.amplitude

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * One thread, so snapshot processing, storing and cache evictions run one at a time and in the
 * order they were submitted.
 */
internal object BackgroundExecutorFactory : () -> ScheduledExecutorService {
    /**
     * Each call creates a new executor with its own thread; the caller must shut it down.
     */
    override fun invoke(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
}
