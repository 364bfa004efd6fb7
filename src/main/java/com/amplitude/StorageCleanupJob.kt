package com.amplitude

import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps stored files within the replay's storageLimitBytes: the oldest finished files (lowest
 * batch number) are deleted first; the file being written is kept.
 *
 * It is a `suspend (CoroutineScope) -> Unit`, which SessionReplayDispatchers.launch takes as its
 * `suspend CoroutineScope.() -> Unit` block (a function type with a receiver can't be a supertype).
 */
internal class StorageCleanupJob(private val sr: SessionReplay) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val storage = sr.storage
        // listFiles gives null when the directory is missing or unreadable, and nothing is deleted
        // then.
        val files = storage.storageDir.listFiles() ?: return
        val currentFileName = storage.getPreference(PersistentStorageBase.CURRENT_FILE_PREFERENCE_KEY)
        // The total includes the current file, which is never deleted.
        var totalBytes = files.sumOf { it.length() }
        val finished =
            files
                .filter { it.name != currentFileName }
                .sortedBy { it.name.substringAfterLast('-').toIntOrNull() ?: 0 }
        for (file in finished) {
            if (totalBytes <= sr.storageLimitBytes) {
                break
            }
            // The length is read before deleting, because a deleted file reports 0.
            totalBytes -= file.length()
            storage.deleteFile(file.name)
            storage.logger.warn(StorageLimitLog(file.name, sr.storageLimitBytes))
        }
    }
}
