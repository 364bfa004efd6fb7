/*
 * A log message for a meta event, giving the replay's session id and the event as JSON, both read
 * only when invoked.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

class MetaEventLog(
    private val replay: SessionReplay,
    private val event: MetaEvent,
) : () -> String {
    override fun invoke(): String = "Meta event for session ${replay.sessionId}: ${replay.eventToJson(event)}"
}
