package com.amplitude

/**
 * Whether a WebView's [WebViewEventRecorder] takes incremental events: only once a full snapshot
 * has given the page's nodes their ids.
 */
internal enum class ProcessingState {
    /** No full snapshot yet: incremental events are dropped. */
    WAITING,

    /** A full snapshot was recorded: incremental events are remapped and stored. */
    PROCESSING,
}
