package com.amplitude.android.sessionreplay.config

/**
 * A null value leaves the current setting as it is.
 */
data class SamplingConfig(
    val captureEnabled: Boolean? = null,
    val sampleRate: Double? = null,
)
