package com.amplitude

/**
 * An upload request ready to send: [url] already carries the per-batch values as query parameters.
 */
class EventBatch(
    val method: String,
    val url: String,
    val body: String,
    val headers: Map<String, String>,
)
