/*
 * Lazily formats a log line saying the replay's current session is opted out because recording
 * stopped.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

class OptOutLog(private val replay: SessionReplay) : () -> String {
    override fun invoke(): String = "Opting session(${replay.sessionId}) out of recording due to recording being stopped"
}
