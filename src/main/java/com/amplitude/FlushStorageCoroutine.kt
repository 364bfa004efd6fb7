package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that rotates the current storage file of the given session replay.
 */
fun flushStorage(sessionReplay: SessionReplay): suspend CoroutineScope.() -> Unit = {
    sessionReplay.storage.rotateFile()
}
