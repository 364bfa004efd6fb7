package com.amplitude

import android.content.Context
import android.webkit.WebView
import com.amplitude.android.internal.webview.WebViewCallbackListener
import java.util.WeakHashMap

/**
 * Has the pages of the WebViews a capture meets record themselves: each WebView gets one
 * [WebViewEventRecorder] as a JavaScript interface, whose events go to [callback], and its page
 * gets the page-side recorder (rrweb's record bundle, shipped as a resource, and a start line).
 *
 * Android shows an interface to the page only from the next page load on, and a page-side
 * recorder lives only as long as its document; JavaScript must be enabled on the WebView.
 */
internal class WebViewManager(
    private val callback: (ReplayEvent) -> Unit,
    private val sessionReplayLogger: AdvancedLogger,
    private val context: Context,
) {
    /**
     * The WebViews that have their recorder, each with the URL its page-side recorder was last
     * injected into. Weak keys, so a WebView that is gone is not held.
     */
    private val injectedUrls = WeakHashMap<WebView, String?>()

    /**
     * The bundle and the start line, read once from the classpath; null if the bundle is missing.
     */
    private val recorderScript: String? by lazy {
        // use closes the stream even if reading fails. reader() decodes as UTF-8.
        val bundle = context.classLoader.getResourceAsStream(BUNDLE_PATH)?.use { it.reader().readText() }
        // lazy keeps the null, so the error is logged once. attach still adds the interface but
        // injects nothing.
        if (bundle == null) {
            sessionReplayLogger.logError(MissingRecorderBundleMessage(BUNDLE_PATH))
            return@lazy null
        }
        // The guard keeps a second start out of a page that already records, e.g. after a
        // same-document navigation changed the URL.
        "if (typeof rrwebRecord === \"undefined\") {\n$bundle\n${WebViewCallbackListener.START_SCRIPT}\n}"
    }

    /**
     * Called on the main thread for every unmasked WebView on each capture. The first call for a
     * WebView adds its recorder, with [nodeId] as the parent of its page's tree; the page-side
     * recorder is injected then and again whenever the WebView shows another URL.
     */
    fun attach(
        webView: WebView,
        nodeId: Int,
    ) {
        // url is null before a page loads. A stored null matches it, so nothing is injected again
        // until a URL appears.
        val url = webView.url
        // containsKey tells a stored null URL apart from a WebView that was never seen.
        val attached = injectedUrls.containsKey(webView)
        // For the same WebView with an unchanged URL, the page already has its recorder.
        if (attached && injectedUrls[webView] == url) return

        if (!attached) {
            sessionReplayLogger.log(WebViewAttachLog(webView, nodeId))
            // nodeId is fixed here. Later captures that pass another node id still use the first
            // one.
            webView.addJavascriptInterface(
                WebViewEventRecorder(
                    webViewData =
                        WebViewData(
                            parentId = nodeId,
                            idMap = HashMap(),
                            styleIdMap = HashMap(),
                            rootId = -1,
                            state = ProcessingState.WAITING,
                        ),
                    storeEvent = callback,
                    logger = sessionReplayLogger,
                ),
                WebViewCallbackListener.INTERFACE_NAME,
            )
        }
        // The URL is stored before injecting, so a script that fails is not retried for the same
        // URL.
        injectedUrls[webView] = url
        // evaluateJavascript must run on the WebView's thread. The null callback discards the
        // result.
        recorderScript?.let { webView.evaluateJavascript(it, null) }
    }

    companion object {
        /** Where the build puts rrweb's record bundle (a UMD build that defines `rrwebRecord`). */
        const val BUNDLE_PATH = "sessionreplay/rrweb-record.min.js"
    }
}
