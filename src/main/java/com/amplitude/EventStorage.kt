package com.amplitude

/**
 * What the upload queue and the config and bandwidth rules need from storage: files of stored
 * items, and string preferences.
 */
internal interface EventStorage {
    /**
     * Stores one item in the file being written.
     */
    fun writeData(data: Any)

    /**
     * @return the file's items, or null when the file does not exist
     */
    fun readLines(uri: String): List<String>?

    /**
     * @return false when the file does not exist or could not be deleted
     */
    fun deleteFile(filePath: String): Boolean

    /**
     * Only strings are kept, so callers convert other values to text and back; a null result is
     * possible.
     */
    fun getPreference(key: String): String?

    fun putPreference(
        key: String,
        value: String,
    )
}
