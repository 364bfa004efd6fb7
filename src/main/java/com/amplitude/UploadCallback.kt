package com.amplitude

import com.amplitude.android.sessionreplay.Diagnostics
import java.io.IOException

/**
 * Settles one stored file's upload: the file is deleted only when the server accepts it (2xx);
 * otherwise it stays for the next flush and the reason is logged.
 */
internal class UploadCallback(
    private val fileName: String,
    private val storage: EventStorage,
    private val logger: AdvancedLogger,
) {
    /**
     * Any non-2xx answer, including 3xx, keeps the file so that a later flush sends it again.
     */
    fun onResponse(code: Int) {
        if (code in 200..299) {
            storage.deleteFile(fileName)
        } else {
            logger.warn(UploadErrorLog(IOException("Server answered HTTP $code for $fileName")))
        }
    }

    /**
     * A connection failure keeps the file as well. It is counted under "upload" in Diagnostics.
     */
    fun onFailure(error: Throwable) {
        Diagnostics.trackError(error, "upload")
        logger.warn(ConnectionErrorLog(error))
    }
}
