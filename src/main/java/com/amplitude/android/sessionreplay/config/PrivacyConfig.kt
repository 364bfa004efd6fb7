/*
 * Holds the mask level for captures, MEDIUM unless given; null is allowed.
 */
package com.amplitude.android.sessionreplay.config

data class PrivacyConfig(
    val maskLevel: MaskLevel? = MaskLevel.MEDIUM,
)
