/*
 * Adapts SessionReplay.captureSnapshot into a callback that takes no arguments.
 */
package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

internal class CaptureSnapshotAction(private val sessionReplay: SessionReplay) : () -> Unit {
    override fun invoke() {
        sessionReplay.captureSnapshot()
    }
}
