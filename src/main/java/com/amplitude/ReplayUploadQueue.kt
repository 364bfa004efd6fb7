package com.amplitude

import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.android.sessionreplay.SessionReplay
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Job

/**
 * The queue SessionReplay feeds: one consumer coroutine takes [QueueItem]s from [eventChannel] in
 * order, storing events (WRITE) and uploading the finished files (FLUSH).
 *
 * The channel is never closed: [close] stops the consumer after a final flush, and [open] starts
 * it again, so items sent in between wait in the channel.
 */
internal class ReplayUploadQueue(
    private val sessionReplay: SessionReplay,
    storage: SequencedFileStorage,
    sessionReplayDispatchers: SessionReplayDispatchers,
    logger: AdvancedLogger,
    private val bandwidthThrottler: BandwidthThrottler,
) : ReplayEventQueue(storage, sessionReplayDispatchers, logger, ReplayOptions()) {
    /** Null while no consumer runs; guarded by this queue's lock. */
    private var consumer: Job? = null

    /** Guards flushes, which run on the consumer and in [ShutdownFlushHook]. */
    private val flushLock = Any()

    /** Batch number of the file being uploaded, which createBatch sends as the sequence number. */
    private var uploadBatchNumber = 0

    /**
     * Starts the consumer unless it runs; it first uploads files left by an earlier run.
     */
    fun open() {
        synchronized(this) {
            // Cleared even when the consumer still runs, so a CloseSignal still queued from
            // close() doesn't stop it.
            isClosed = false
            if (consumer != null) {
                return
            }
            consumer =
                sessionReplayDispatchers.launch {
                    process(QueueItem(QueueOp.FLUSH, null))
                    for (item in eventChannel) {
                        if (item === CloseSignal) {
                            // open() since close() keeps the consumer running.
                            synchronized(this@ReplayUploadQueue) {
                                if (isClosed) {
                                    // Cleared under the lock, so the next open() starts a new
                                    // consumer.
                                    consumer = null
                                    return@launch
                                }
                            }
                        } else {
                            process(item as QueueItem)
                        }
                    }
                }
        }
    }

    /**
     * Queues a final flush, after which the consumer stops.
     */
    fun close() {
        synchronized(this) {
            isClosed = true
        }
        // trySend doesn't wait. The flush is queued before the signal, so it runs before the
        // consumer stops.
        eventChannel.trySend(QueueItem(QueueOp.FLUSH, null))
        eventChannel.trySend(CloseSignal)
    }

    private fun process(item: QueueItem) {
        // Throwable, Errors included, is caught so one failing item doesn't end the consumer.
        try {
            when (item.op) {
                QueueOp.WRITE -> item.event?.let { storage.writeData(it) }
                QueueOp.FLUSH -> flush()
            }
        } catch (e: Throwable) {
            Diagnostics.trackError(e, "ReplayUploadQueue")
            logger.log(e, UploadErrorLog(e))
        }
    }

    /**
     * Uploads every finished file (rotating the current one when none is finished); files that
     * aren't accepted stay for the next flush.
     */
    fun flush() {
        // Uses flushLock, not this, so a long flush never blocks open() or close().
        synchronized(flushLock) {
            PersistentStorageCleanup(this).cleanup()
            for (fileName in pendingItems) {
                upload(fileName as String)
            }
            pendingItems = emptyList()
        }
    }

    /**
     * The file name "replay-sequence-<sessionId>-<batchNumber>" gives the batch's session and
     * sequence number.
     */
    private fun upload(fileName: String) {
        val lines = storage.readLines(fileName) ?: return
        // E.g. "replay-sequence-1700-3" gives session "1700" and batch 3. substringBeforeLast
        // keeps any '-' inside the session id.
        val sessionId = fileName.removePrefix("replay-sequence-").substringBeforeLast('-')
        // Set before createBatch, which reads it. A name not ending in digits throws
        // NumberFormatException here.
        uploadBatchNumber = fileName.substringAfterLast('-').toInt()
        val batch = createBatch(ArrayList(lines), sessionId)
        // Over the bandwidth budget nothing is sent, and the file is left as it is.
        if (!bandwidthThrottler.tryUse(ByteSizeCalculator.calculate(batch.body))) {
            return
        }
        sendBatch(batch, sessionId, UploadCallback(fileName, storage, logger))
    }

    override fun createBatch(
        events: ArrayList<Any>,
        sessionId: String,
    ): EventBatch =
        sessionReplay.sessionReplayServer.buildUploadRequest(
            serverUrl = sessionReplay.getServerUrl(sessionReplay.serverZone),
            apiKey = sessionReplay.apiKey,
            deviceId = sessionReplay.deviceId,
            sessionId = sessionId.toLong(),
            seqNumber = uploadBatchNumber,
            events = events,
            diagnosticsStr = Diagnostics.text(),
            packageName = sessionReplay.context.packageName,
            library = sessionReplay.library,
            sampleRate = sessionReplay.sampleRate,
        )

    /**
     * @return the HTTP status code, or null when the request failed
     */
    override fun sendBatch(
        batch: EventBatch,
        sessionId: String,
        callback: UploadCallback,
    ): Any? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(batch.url).openConnection() as HttpURLConnection
            connection.requestMethod = batch.method
            connection.connectTimeout = options.connectTimeoutMs
            connection.readTimeout = options.readTimeoutMs
            connection.doOutput = true
            batch.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // toByteArray encodes as UTF-8.
            connection.outputStream.use { it.write(batch.body.toByteArray()) }
            // Any status, 4xx and 5xx included, goes to onResponse; only exceptions go to
            // onFailure.
            connection.responseCode.also { callback.onResponse(it) }
        } catch (e: Exception) {
            callback.onFailure(e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /** Put on the channel by [close]: the consumer stops when it reaches it. */
    private object CloseSignal
}
