package com.amplitude

import android.os.Looper
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.amplitude.common.Logger
import java.net.ServerSocket
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A replay as the capture tests build it: every session sampled, no remote config, uploads sent to
 * a closed local port.
 */
fun testReplay(
    logger: Logger?,
    privacyConfig: PrivacyConfig = PrivacyConfig(),
    internalOptions: InternalOptions = InternalOptions(),
    autoStart: Boolean = true,
) = SessionReplay(
    apiKey = "key",
    context = RuntimeEnvironment.getApplication(),
    deviceId = "dev",
    sessionId = 1L,
    sampleRate = 1.0,
    logger = logger,
    enableRemoteConfig = false,
    serverUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/track",
    internalOptions = internalOptions,
    privacyConfig = privacyConfig,
    autoStart = autoStart,
)

/** Runs the main looper past the debounce. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SessionReplay.DEBOUNCER_DELAY_MS * 3))
