package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.SessionReplayConfig

/**
 * Hands the config fetched at start (old, new) to the replay, which applies what changed.
 */
internal open class RemoteConfigCallback(private val sr: SessionReplay) :
    (SessionReplayConfig, SessionReplayConfig) -> Unit {
    override fun invoke(
        oldConfig: SessionReplayConfig,
        newConfig: SessionReplayConfig,
    ) {
        // Passes both configs on unchanged; the replay does the comparing.
        sr.onConfigChangedHandler(oldConfig, newConfig)
    }
}
