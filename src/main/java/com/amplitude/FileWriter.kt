package com.amplitude

import java.io.File

/**
 * Appends text to a storage file as UTF-8.
 */
internal object FileWriter {
    fun write(
        file: File,
        text: String,
    ) {
        // appendText creates a missing file and never overwrites existing content.
        file.appendText(text, Charsets.UTF_8)
    }
}
