package com.amplitude.android.sessionreplay.config

import android.content.Context
import com.amplitude.AdvancedLogger
import com.amplitude.ConfigUpdateErrorMessage
import com.amplitude.EventStorage
import com.amplitude.SessionReplayDispatchers
import com.amplitude.StorageConfigErrorMessage
import com.google.gson.Gson

/**
 * Keeps the replay's config in step with the config server. Each answer is kept in storage
 * preferences; when a fetch fails, the last kept answer applies instead. Opted out or with remote
 * config disabled nothing is fetched and the initial config stays.
 */
internal class ConfigManager(
    private val apiKey: String,
    private val optOut: Boolean,
    private val enableRemoteConfig: Boolean,
    initialConfig: SessionReplayConfig,
    private val remoteConfigServer: RemoteConfigServer,
    private val storage: EventStorage,
    private val sessionReplayDispatchers: SessionReplayDispatchers,
    private val sessionReplayLogger: AdvancedLogger,
) {
    /** The config last handed to a callback; guarded by this manager's lock. */
    private var config: SessionReplayConfig = initialConfig

    private val gson = Gson()

    /**
     * Fetches in the background and hands (old, new) config to [remoteConfigCallback].
     */
    fun fetchRemoteConfig(
        context: Context,
        library: String,
        remoteConfigCallback: (SessionReplayConfig, SessionReplayConfig) -> Unit,
    ) {
        // Nothing is fetched, so the callback never runs and the initial config stays.
        if (optOut || !enableRemoteConfig) {
            return
        }
        sessionReplayDispatchers.launch {
            val newConfig =
                try {
                    // This runs on the IO dispatcher. Any Exception here falls back to the kept
                    // answer.
                    val json = remoteConfigServer.fetchConfig(apiKey, context.packageName, library)
                    val fetched: SessionReplayConfig = gson.fromJson(json, SessionReplayConfig::class.java)
                    // An answer is kept only after it parses, so a malformed answer never replaces
                    // the last good one.
                    storage.putPreference(CONFIG_KEY, json)
                    fetched
                } catch (e: Exception) {
                    sessionReplayLogger.logError(ConfigUpdateErrorMessage(e))
                    // With no kept answer, the launch ends and no callback runs.
                    storedConfig() ?: return@launch
                }
            // The lock makes swapping and the callback one step: concurrent fetches hand over in
            // turn, each one's old config being the previous one's new config.
            synchronized(this@ConfigManager) {
                val oldConfig = config
                config = newConfig
                remoteConfigCallback(oldConfig, newConfig)
            }
        }
    }

    private fun storedConfig(): SessionReplayConfig? =
        try {
            // A kept answer that no longer parses is logged and treated as absent.
            storage.getPreference(CONFIG_KEY)?.let { gson.fromJson(it, SessionReplayConfig::class.java) }
        } catch (e: Exception) {
            sessionReplayLogger.logError(StorageConfigErrorMessage(e))
            null
        }

    companion object {
        /**
         * Changing this key leaves answers kept under the old key unread.
         */
        const val CONFIG_KEY = "session-replay-remote-config"
    }
}
