package com.amplitude

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel

/**
 * Base class for queue implementations that batch and upload events.
 *
 * @property storage Event storage implementation
 * @property sessionReplayDispatchers Session replay dispatchers for threading
 * @property logger Advanced logger for session replay events
 * @property flushIntervalMs Auto-flush interval in milliseconds
 * @property maxEventCount Maximum events before forcing flush
 * @property isEnabled Whether queue processing is enabled
 * @property options Replay options
 */
internal abstract class ReplayEventQueue(
    val storage: EventStorage,
    val sessionReplayDispatchers: SessionReplayDispatchers,
    val logger: AdvancedLogger,
    val flushIntervalMs: Long,
    val maxEventCount: Int,
    val isEnabled: Boolean,
    val options: ReplayOptions
) {
    /**
     * Events queued for batching.
     */
    var pendingItems: List<Any> = emptyList()
        /**
         * Only this module's code (the queue and PersistentStorageCleanup) may reassign this list.
         */
        internal set

    /**
     * Counter for assigning ordinal sequence numbers to events.
     * Starts at 0.
     */
    protected val sequenceCounter = AtomicInteger(0)

    /**
     * Counter for batch sequence numbers.
     * Starts at 1.
     */
    protected val batchCounter = AtomicInteger(1)

    /**
     * Channel for receiving events internally.
     * Unbounded to prevent blocking the caller.
     */
    val eventChannel = Channel<Any>(capacity = Channel.UNLIMITED)

    /**
     * Channel for sending batches to upload workers.
     * Unbounded to allow buffering of batches.
     */
    val uploadChannel = Channel<Any>(capacity = Channel.UNLIMITED)

    /**
     * This class itself never changes the flag; subclasses set it.
     */
    protected var isClosed = false

    protected var isFlushing = false

    /** Registers a shutdown hook for this queue. */
    fun registerShutdownHook() {
        // Each call adds another hook. The runtime holds the hook, and through it this queue,
        // until the process exits.
        Runtime.getRuntime().addShutdownHook(ShutdownFlushHook(this))
    }

    /**
     * Kotlin runs initializers in declaration order, so the channels, counters and flags above are
     * already set when the hook is registered. The secondary constructor delegates here too (10000
     * ms, 100000 events, disabled), so every instance registers one hook when it is built.
     */
    init {
        registerShutdownHook()
    }

    /**
     * Secondary constructor with default parameters.
     *
     * @param options Replay configuration options
     */
    constructor(
        storage: EventStorage,
        sessionReplayDispatchers: SessionReplayDispatchers,
        logger: AdvancedLogger,
        options: ReplayOptions
    ) : this(
        storage,
        sessionReplayDispatchers,
        logger,
        10000L,
        100000,
        false,
        options
    )

    /**
     * Factory method to create batch payload from events.
     * Must be implemented by subclasses.
     *
     * @param events Events to batch
     * @param sessionId Session identifier
     * @return Batch payload object
     */
    abstract fun createBatch(
        events: ArrayList<Any>,
        sessionId: String
    ): EventBatch

    /**
     * Sends a batch.
     * Must be implemented by subclasses.
     *
     * @param batch Batch to send
     * @param sessionId Session identifier
     * @param callback Upload callback
     * @return Result of sending (type depends on implementation)
     */
    abstract fun sendBatch(
        batch: EventBatch,
        sessionId: String,
        callback: UploadCallback
    ): Any?
}
