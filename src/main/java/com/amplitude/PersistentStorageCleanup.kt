/*
 * Gathers the stored replay files that still need handling and hands them to the owning queue as
 * its pending items. Files other than the one currently being written are taken first. Only when
 * no other file exists is the current file rotated and queued itself. The owner's storage must be
 * a PersistentStorageBase, or the cast throws before anything is read.
 */
package com.amplitude

import java.io.File
import java.io.FileNotFoundException

internal class PersistentStorageCleanup(private val owner: ReplayEventQueue) {
    fun cleanup() {
        try {
            val persistentStorage = owner.storage as PersistentStorageBase
            val currentFileName = persistentStorage.getPreference(PersistentStorageBase.CURRENT_FILE_PREFERENCE_KEY)
            // File.listFiles returns null when the directory is missing or cannot be read, which
            // is treated as an empty directory.
            val filesInStorage = persistentStorage.storageDir.listFiles()?.map { it.name } ?: emptyList()
            var filesList = filesInStorage.filter { it != currentFileName }

            // Fallback when only the current file, or no file at all, is present.
            if (filesList.isEmpty()) {
                filesList = currentFileName?.let {
                    val file = File(persistentStorage.storageDir, it)
                    val fileSize = if (file.exists()) file.length() else {
                        // A recorded current file that no longer exists is logged and gives -1, so
                        // nothing is queued.
                        persistentStorage.logger.error(MissingFileLog(it))
                        -1L
                    }
                    if (fileSize >= 0) {
                        // Even an empty current file (length 0) is rotated and queued, because
                        // only a negative size is skipped.
                        persistentStorage.rotateFile()
                        listOf(it)
                    } else {
                        emptyList()
                    }
                } ?: emptyList()
            }
            // Replaces the owner's pending list outright rather than appending to it.
            owner.pendingItems = filesList
        } catch (e: FileNotFoundException) {
            e.message?.let { owner.logger.error(PersistentStorageErrorLog(it)) }
        }
    }
}
