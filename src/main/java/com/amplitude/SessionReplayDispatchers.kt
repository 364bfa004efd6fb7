package com.amplitude

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs the library's background work (storage, uploads, config) off the main thread; a failing
 * job doesn't cancel the others.
 */
class SessionReplayDispatchers {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope; Dispatchers.IO suits the
     * blocking file and network work.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    fun launch(stopper: SessionReplayStopper): Job = launch { stopper.stop() }
}
