/*
 * A lazy message for remote opt-out; it reads the replay's sessionId only when invoked.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

class CaptureDisabledLog(
    private val replay: SessionReplay,
) : () -> String {
    override fun invoke(): String = "Opting session(${replay.sessionId}) out of recording: capture is disabled by the remote config."
}
