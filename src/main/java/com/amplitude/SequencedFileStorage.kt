package com.amplitude

import android.content.Context
import com.amplitude.android.sessionreplay.SessionReplay

/**
 * The replay's file storage: files named "replay-sequence-<sessionId>-<batchNumber>". The batch
 * number goes up on each rotation and is kept in preferences, so it keeps counting across runs.
 *
 * @property config the replay whose packFn serializes events and whose sessionId names files
 */
internal class SequencedFileStorage(
    sr: SessionReplay,
    context: Context,
    sessionReplayLogger: AdvancedLogger,
) : PersistentStorageBase(
        context,
        maxSizeBytes = DEFAULT_MAX_SIZE_BYTES,
        // rrweb's packed form is Latin-1 text, which may hold any char up to U+00FF, NUL included;
        // U+2028 is past that range, and Gson escapes it in JSON.
        delimiter = if (sr.internalOptions.pack) "\u2028" else "\u0000",
        sessionReplayLogger,
    ) {
    val config: SessionReplay = sr

    /**
     * Derived from storageKey, so each storage counts its own batches.
     */
    val batchNumberKey = "$storageKey-batch-number"

    /**
     * A missing or unparsable stored value starts the count at 1.
     */
    var batchNumber: Int = getPreference(batchNumberKey)?.toIntOrNull() ?: 1

    /**
     * Ends the file being written, so that events from here on go to a file named after the new
     * session, and has the finished files uploaded.
     */
    fun flush() {
        // Rotates first, so the file just written is finished when the flush lists files.
        rotateFile()
        config.flush()
    }
}
