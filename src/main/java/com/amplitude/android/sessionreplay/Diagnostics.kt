/*
 * Counts errors by place and kind, and tracks the count, total and peak of capture times, all
 * under one lock; nothing here resets them, so text() reports everything tracked so far.
 */
package com.amplitude.android.sessionreplay

import com.google.gson.Gson

/**
 * Process-wide error counts and capture timings, sent with each upload.
 */
object Diagnostics {
    private val errors = LinkedHashMap<String, Int>()
    private var captureCount = 0L
    /**
     * The total feeds text()'s integer average: captures of 10 and 15 ms give 12.
     */
    private var captureMsTotal = 0L
    private var captureMsMax = 0L

    /**
     * Keys by the class's simple name only, so the message is ignored.
     */
    @Synchronized
    fun trackError(
        e: Throwable,
        where: String,
    ) = trackError(e.javaClass.simpleName, where)

    @Synchronized
    fun trackError(
        name: String,
        where: String,
    ) {
        // For example, "upload" and "IOException" give the key "upload:IOException".
        val key = "$where:$name"
        errors[key] = (errors[key] ?: 0) + 1
    }

    @Synchronized
    fun trackCaptureMs(ms: Long) {
        captureCount++
        captureMsTotal += ms
        captureMsMax = maxOf(captureMsMax, ms)
    }

    /**
     * JSON text of the counters, for the upload's diagnostics header.
     */
    @Synchronized
    fun text(): String =
        Gson().toJson(
            mapOf(
                "errors" to errors,
                "captures" to captureCount,
                "captureMsAvg" to if (captureCount == 0L) 0 else captureMsTotal / captureCount,
                "captureMsMax" to captureMsMax,
            ),
        )
}
