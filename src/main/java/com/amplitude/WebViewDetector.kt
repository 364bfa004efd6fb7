package com.amplitude

import android.view.View
import android.webkit.WebView

/**
 * Finds the views whose content is a web page, which the mask levels treat on their own.
 */
internal object WebViewDetector {
    /**
     * Subclasses of WebView count as WebViews too.
     */
    fun isWebView(view: View): Boolean = view is WebView
}
