/*
 * Stops recording by flushing storage first and then clearing the recording flag while holding the
 * replay state's lock.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

class SessionReplayStopper(private val replay: SessionReplay) {
    fun stop() {
        replay.storage.flush()
        synchronized(replay.replayState) {
            replay.replayState.isRecording = false
        }
    }
}
