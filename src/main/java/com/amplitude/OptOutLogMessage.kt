/*
 * Builds, when invoked, the log text saying this session is opted out of recording by config.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

class OptOutLogMessage(private val sessionReplay: SessionReplay) : () -> String {

    override fun invoke(): String {
        return "Opting session(${sessionReplay.sessionId}) out of recording due to optOut config."
    }
}
