/*
 * Builds, only when invoked, a message naming the session that the sample rate excludes from
 * recording.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

internal class SampleRateOptOutMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke(): String {
        return "Opting session ${replay.sessionId} out of recording due to sample rate."
    }
}
