package com.amplitude

import android.content.Context
import android.content.SharedPreferences
import com.amplitude.android.sessionreplay.Diagnostics
import java.io.File

/**
 * Abstract base class for persistent storage.
 * Provides common functionality for file-based storage, preferences, and data serialization.
 *
 * @property context Android application context
 * @property maxSizeBytes Maximum size of a storage file in bytes before rotating (default: 9MB)
 * @property delimiter Delimiter between stored items (default: U+0000 NUL character)
 * @property logger Advanced logger for tracking operations
 */
internal abstract class PersistentStorageBase(
    protected val context: Context,
    protected val maxSizeBytes: Long,
    protected val delimiter: String,
    internal val logger: AdvancedLogger
) : EventStorage {

    /**
     * Secondary constructor with default parameters.
     * Uses 9MB max size and NUL delimiter.
     *
     * @param context Android application context
     * @param logger Advanced logger for tracking operations
     */
    constructor(
        context: Context,
        logger: AdvancedLogger
    ) : this(
        context,
        maxSizeBytes = DEFAULT_MAX_SIZE_BYTES, // Default 9MB
        delimiter = "\u0000", // Default NUL delimiter
        logger
    )

    protected val storagePrefix = "amplitude-session-replay"

    protected val storageKey = "replay-sequence"

    /**
     * Resolves to the preferences file "amplitude-session-replay-replay-sequence".
     */
    protected val preferences: SharedPreferences = context.getSharedPreferences(
        "$storagePrefix-$storageKey",
        Context.MODE_PRIVATE
    )

    /**
     * Created once at construction. getDir adds the "app_" prefix to the directory name.
     */
    internal val storageDir: File = createStorageDir()

    fun createStorageDir(): File {
        return context.getDir(storagePrefix, Context.MODE_PRIVATE)
    }

    /**
     * Reads a file from the storage directory.
     *
     * @param uri The file URI to get contents from
     * @return File contents as string, or null if the file does not exist
     */
    private fun getFileContents(uri: String): String? {
        val file = File(storageDir, uri)

        // A missing file logs a warning and yields null instead of throwing.
        return if (!file.exists()) {
            logger.warn(MissingFileReadEvent(uri))
            null
        } else
            file.readText()
    }

    override fun deleteFile(filePath: String): Boolean {
        val file = File(storageDir, filePath)
        if (!file.exists()) {
            logger.warn(MissingFileEvent(filePath))
            return false
        }
        return file.delete()
    }

    override fun readLines(uri: String): List<String>? {
        return getFileContents(uri)?.split(delimiter)
            ?.filter { it.isNotEmpty() }
    }

    override fun getPreference(key: String): String? {
        return preferences.getString(key, null)
    }

    override fun putPreference(key: String, value: String) {
        // apply() writes to disk asynchronously, but getString sees the new value at once.
        preferences.edit().putString(key, value).apply()
    }

    /**
     * Get the upload history from shared preferences.
     *
     * @return Stored upload history, or null if none is stored
     */
    fun getUploadHistory(): String? {
        return preferences.getString("upload-history", null)
    }

    /**
     * Write data to storage with automatic rotation.
     *
     * @param data Data item to write
     */
    @Synchronized
    override fun writeData(data: Any) {
        val dataList = listOf(data)
        // The very first write has no current file, so one is named here.
        val fileUriToWrite = getPreference(CURRENT_FILE_PREFERENCE_KEY) ?: rotateFile()

        try {
            var dataBytes = 0L
            val acc = dataList.map {
                // Any other subclass throws ClassCastException here. The outer catch logs it and
                // nothing is written.
                val storage = this as SequencedFileStorage
                val item: String? = if (it is StorableEvent) {
                    storage.config.packFn(it)
                } else {
                    null
                }
                if (item == null) {
                    logger.error("Failed to serialize data")
                    null
                } else if (item.contains(delimiter)) {
                    logger.error("Data contains delimiter, rejecting data")
                    Diagnostics.trackError("DelimiterInData", "PersistentStorage")
                    null
                } else {
                    val bytes = ByteSizeCalculator.calculate(item)
                    dataBytes += bytes
                    logger.info(BytesWrittenEvent(bytes))
                    item
                }
            }.filterNotNull()

            val line = acc.joinToString(
                separator = delimiter,
                postfix = delimiter
            )
            var file = File(storageDir, fileUriToWrite)

            // rotate file if exceeding size
            if (file.length() + dataBytes > maxSizeBytes) {
                val newFile = rotateFile()
                file = File(storageDir, newFile)
            }

            // Rotation only stores the name; the file is created on its first write.
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
            // Write failures also go to Diagnostics, while other failures are only logged.
            try {
                FileWriter.write(file, line)
                logger.log(FileRolledEvent(file))
            } catch (e: Throwable) {
                Diagnostics.trackError(e, "PersistentStorage")
                logger.warn(FileWriteErrorMessage(e))
            }
        } catch (e: Throwable) {
            logger.warn(WriteErrorEvent(e))
        }
    }

    /**
     * Rotate to a new file by incrementing batch number in file name.
     *
     * @return New file URI
     */
    @Synchronized
    fun rotateFile(): String {
        // This must be read before the current-file preference is overwritten below.
        val oldPath = getPreference(CURRENT_FILE_PREFERENCE_KEY)

        val storage = this as SequencedFileStorage
        // The name uses the batch number before the increment. Session "s1" at batch 3 gives
        // "replay-sequence-s1-3", and 4 is stored for next time.
        val fileUriToWrite = storageKey + "-" + storage.config.sessionId + "-" + storage.batchNumber
        // batch number as a key
        storage.putPreference(storage.batchNumberKey, (++storage.batchNumber).toString())
        preferences.edit().putString(CURRENT_FILE_PREFERENCE_KEY, fileUriToWrite).apply()

        // delete the old file if it holds no data
        if (oldPath != null) {
            val list = readLines(oldPath)

            // The old file is deleted only when it is missing or holds no entries.
            if (list == null || list.isEmpty()) {
                this.deleteFile(oldPath)
            }
        }

        return fileUriToWrite
    }

    companion object {
        /** Preference key for tracking the current file URI being written to. */
        const val CURRENT_FILE_PREFERENCE_KEY = "persistent-storage-current-file-uri"

        /** Size of a storage file past which writes go to a new one: 9MB. */
        const val DEFAULT_MAX_SIZE_BYTES = 9L * 1024 * 1024
    }
}
