package com.amplitude

import android.webkit.WebView

/**
 * The view walk of a capture ([SessionRecorder]), which also has the pages of the unmasked
 * WebViews it meets recorded by [webViewManager].
 */
internal class SessionState(
    logger: AdvancedLogger,
    privacyResolver: ViewPrivacyResolver,
    private val webViewManager: WebViewManager,
    blockFactory: () -> ReplayComponent,
) : SessionRecorder(logger, privacyResolver, blockFactory) {
    /**
     * Called for each WebView the walk reaches. nodeId is the WebView's own node, and its page's
     * tree goes under it.
     */
    override fun onWebView(
        webView: WebView,
        nodeId: Int,
    ) {
        webViewManager.attach(webView, nodeId)
    }
}
