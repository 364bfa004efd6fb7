/*
 * Serializes a replay event to JSON by handing it to SessionReplay.eventToJson.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

class JsonEventSerializer(
    private val sessionReplay: SessionReplay,
) : (ReplayEvent) -> String {
    override fun invoke(event: ReplayEvent): String = sessionReplay.eventToJson(event)
}
