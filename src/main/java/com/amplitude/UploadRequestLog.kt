/*
 * Lazily describes an upload request by method, URL and body length.
 */
package com.amplitude

class UploadRequestLog(private val batch: EventBatch) : () -> String {
    override fun invoke(): String = "Upload request: ${batch.method} ${batch.url} (${batch.body.length} chars)"
}
