package com.amplitude

/**
 * The page-side recorder was not found on the classpath, so no WebView page is recorded.
 */
class MissingRecorderBundleMessage(private val path: String) : () -> String {
    /**
     * Built only when invoked; [path] is where the bundle was looked for.
     */
    override fun invoke(): String = "WebView recorder bundle not found at $path; WebViews are not recorded"
}
