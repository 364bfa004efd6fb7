/*
 * Starts replay at most once: under the replay's start mutex, it attaches all listeners and sets
 * the started flag, so repeated or concurrent calls while started do nothing.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.sync.withLock

public class StartSessionReplayJob(private val replay: SessionReplay) {
    public suspend operator fun invoke() {
        replay.startMutex.withLock {
            if (!replay.isStarted) {
                replay.sessionReplayLogger.debug("starting...")
                replay.attachAllListeners()
                replay.isStarted = true
            }
        }
    }
}
