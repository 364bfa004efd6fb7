/*
 * Reverses StartSessionReplayJob under the same mutex: if started, it detaches all listeners,
 * flushes, then clears the flag, so stopping an unstarted replay does nothing.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.sync.withLock

public class StopSessionReplayJob(private val replay: SessionReplay) {
    public suspend operator fun invoke() {
        replay.startMutex.withLock {
            if (replay.isStarted) {
                replay.sessionReplayLogger.debug("stopping...")
                replay.detachAllListeners()
                replay.flush()
                replay.isStarted = false
            }
        }
    }
}
