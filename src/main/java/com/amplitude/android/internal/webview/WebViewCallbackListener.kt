package com.amplitude.android.internal.webview

import com.google.gson.JsonObject

/**
 * How a WebView's page calls back into the app: the page-side recorder (rrweb's record bundle,
 * which defines `rrwebRecord`) posts each event as JSON to the JavaScript interface named
 * [INTERFACE_NAME], whose `record(json)` reads it as a [BrowserEvent].
 */
internal object WebViewCallbackListener {
    /**
     * The page sees this name as a global object. START_SCRIPT uses JSON.stringify because an
     * interface passes only strings and primitives.
     */
    const val INTERFACE_NAME = "sessionReplayBridge"

    /**
     * Starts the page-side recorder with every event posted to the interface.
     */
    const val START_SCRIPT =
        "rrwebRecord.record({emit: function (event) { " +
            "window.$INTERFACE_NAME.record(JSON.stringify(event)); }});"

    /**
     * One event of the page-side recorder, as rrweb emits it: its event type, its data and when it
     * happened (epoch milliseconds).
     */
    class BrowserEvent(
        val type: Int,
        val data: JsonObject,
        val timestamp: Long,
    )
}
