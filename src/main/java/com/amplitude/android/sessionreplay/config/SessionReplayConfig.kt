/*
 * Groups the optional privacy and sampling settings that a config JSON may carry.
 */
package com.amplitude.android.sessionreplay.config

data class SessionReplayConfig(
    val privacyConfig: PrivacyConfig? = null,
    val samplingConfig: SamplingConfig? = null,
)
