package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs the last of a burst of tasks: a task waits [SessionReplay.DEBOUNCER_DELAY_MS] in [scope],
 * and a task submitted meanwhile replaces it.
 */
internal class Debouncer(
    private val scope: CoroutineScope,
    private val sessionReplayLogger: AdvancedLogger,
) {
    /**
     * Only read and written inside submit, under its lock.
     */
    private var pending: Job? = null

    @Synchronized
    fun submit(task: () -> Unit) {
        // Cancelling only takes effect while the earlier task is still in delay. task() is not a
        // suspend call, so once it has started it runs to the end.
        pending?.cancel()
        pending =
            scope.launch {
                delay(SessionReplay.DEBOUNCER_DELAY_MS)
                // A failure is logged, so it neither crashes the host nor stops later tasks.
                try {
                    task()
                } catch (e: Throwable) {
                    sessionReplayLogger.logError(e, SnapshotErrorMessage(e))
                }
            }
    }
}
