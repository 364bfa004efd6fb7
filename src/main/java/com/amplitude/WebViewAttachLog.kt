/*
 * Lazily builds the message logged when a WebView first gets its recorder.
 */
package com.amplitude

import android.webkit.WebView

class WebViewAttachLog(
    private val webView: WebView,
    private val nodeId: Int,
) : () -> String {
    override fun invoke(): String = "[webView] recording $webView as node $nodeId"
}
