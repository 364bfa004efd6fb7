/*
 * Log message naming the session opted out of recording for low memory.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

class LowMemoryStopLog(
    private val replay: SessionReplay,
) : () -> String {
    override fun invoke(): String = "Opting session(${replay.sessionId}) out of recording due to low memory."
}
