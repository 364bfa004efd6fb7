package com.amplitude.android.sessionreplay.config

import com.amplitude.AdvancedLogger
import com.amplitude.RemoteConfigLog
import com.amplitude.core.ServerZone
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the config server for an API key's session replay config (JSON of [SessionReplayConfig]).
 * The JVM system property [URL_PROPERTY] points it at another server (a test's stand-in); otherwise
 * the zone decides.
 */
internal class RemoteConfigServer(
    private val serverZone: ServerZone,
    private val logger: AdvancedLogger,
) {
    /**
     * Read on every access, so setting or clearing the system property changes the next fetch
     * without building a new instance.
     */
    val url: String
        get() =
            System.getProperty(URL_PROPERTY) ?: if (serverZone == ServerZone.EU) {
                "https://api-sr.eu.amplitude.com/config"
            } else {
                "https://api-sr.amplitude.com/config"
            }

    /**
     * @return the config JSON
     * @throws IOException when the server can't be reached or doesn't answer 2xx
     */
    fun fetchConfig(
        apiKey: String,
        packageName: String,
        library: String,
    ): String {
        // The finally disconnects even when the status check throws, so a failed fetch also
        // releases the connection.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Connecting and reading each have their own 5000 ms limit, so a slow server can hold
            // one fetch for up to about ten seconds.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.setRequestProperty("X-Client-Bundle-Id", packageName)
            connection.setRequestProperty("X-Client-Library", library)
            // Reading responseCode sends the request, so every header has to be set before this
            // line.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("Config server answered HTTP $code")
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            logger.log(RemoteConfigLog(text))
            return text
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val URL_PROPERTY = "sessionreplay.config.url"
        const val TIMEOUT_MS = 5000
    }
}
