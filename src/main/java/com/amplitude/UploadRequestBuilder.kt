/*
 * Turns one batch of replay events and its metadata into a POST request to the given server URL.
 * The events are wrapped in a version-2 JSON body. Replay identifiers go into one header list,
 * while content type, authorization, client details and base64 diagnostics go into a separate map.
 * Both are passed to HttpRequestFactory, and the result of its create call is returned.
 */
package com.amplitude

import android.util.Base64
import com.google.gson.Gson

class UploadRequestBuilder(private val logger: AdvancedLogger) {
    companion object {
        /**
         * A single Gson instance shared by every builder for serializing the payload.
         */
        val gson = Gson()
    }

    fun buildUploadRequest(
        serverUrl: String,
        apiKey: String,
        deviceId: String,
        sessionId: Long,
        seqNumber: Int,
        events: ArrayList<out Any>,
        diagnosticsStr: String,
        packageName: String,
        library: String,
        sampleRate: Number,
    ): EventBatch {
        // Identifies the device, the session and the batch sequence number. This list is passed
        // separately from the standard request headers built below.
        val headers = listOf(
            HttpHeader("device_id", deviceId),
            HttpHeader("session_id", sessionId.toString()),
            HttpHeader("seq_number", seqNumber.toString()),
            HttpHeader("mobile_translation", "false")
        )
        // For events [e1, e2] the body is {"version":2,"events":[e1,e2]}, with each event
        // serialized by Gson's default field reflection.
        val payload = gson.toJson(
            mapOf(
                "version" to 2,
                "events" to events
            )
        )

        // toByteArray uses UTF-8, and NO_WRAP keeps the base64 text on a single line so it fits in
        // one header value.
        val encodedDiagnostics = Base64.encode(diagnosticsStr.toByteArray(), Base64.NO_WRAP)
        val requestHeaders = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "*/*",
            "Authorization" to "Bearer $apiKey",
            "X-Client-Version" to 2.toString(),
            "X-Client-Bundle-Id" to packageName,
            "X-Client-Sample-Rate" to sampleRate.toString(),
            "X-Client-Library" to library,
            "X-Client-Platform" to "Android",
            "X-Client-Diagnostics" to String(encodedDiagnostics)
        )

        return HttpRequestFactory(
            "POST",
            serverUrl,
            payload,
            requestHeaders,
            headers,
            logger
        ).create()
    }
}
