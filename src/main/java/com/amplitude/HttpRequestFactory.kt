/*
 * Builds an EventBatch from fixed request parts plus per-batch name/value pairs, which it
 * URL-encodes into the query string. Each batch it builds is logged.
 */
package com.amplitude

import java.net.URLEncoder

/**
 * Builds an [EventBatch]: [perBatchValues] (device, session, sequence number) go into the URL's
 * query, [requestHeaders] become HTTP headers.
 */
class HttpRequestFactory(
    private val method: String,
    private val url: String,
    private val body: String,
    private val requestHeaders: Map<String, String>,
    private val perBatchValues: List<HttpHeader>,
    private val logger: AdvancedLogger,
) {
    fun create(): EventBatch {
        val query =
            perBatchValues.joinToString("&") {
                "${encode(it.name)}=${encode(it.value)}"
            }
        // Uses & when url already has a query, e.g. x?a=1 becomes x?a=1&b=2. An empty
        // perBatchValues leaves a bare trailing ? or &.
        val separator = if (url.contains('?')) "&" else "?"
        val batch =
            EventBatch(
                method = method,
                url = "$url$separator$query",
                body = body,
                headers = requestHeaders,
            )
        logger.log(UploadRequestLog(batch))
        return batch
    }

    private fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
