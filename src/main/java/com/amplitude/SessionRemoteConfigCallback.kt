package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

/**
 * The callback of the config fetched when the session id changes; it applies the same way as at
 * start.
 */
internal class SessionRemoteConfigCallback(sr: SessionReplay) : RemoteConfigCallback(sr)
