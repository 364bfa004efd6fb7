package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay

/**
 * Stores each replay event recorded in a WebView's page for the current session, through [sr]'s
 * background queue.
 */
internal class WebViewCallback(private val sr: SessionReplay) : (ReplayEvent) -> Unit {
    /**
     * Each event is stored on its own, as a one-item list.
     */
    override fun invoke(event: ReplayEvent) {
        sr.storeEventsForSessionInBackgroundQueue(listOf(event))
    }
}
