package com.amplitude.android.sessionreplay.config

import com.google.gson.annotations.SerializedName

/**
 * How much is masked without a tag: LIGHT masks WebViews only, MEDIUM also inputs, CONSERVATIVE
 * also every text.
 */
enum class MaskLevel {
    /**
     * These are the lowercase strings used in the config JSON. Gson reads an unknown string as
     * null.
     */
    @SerializedName("light")
    LIGHT,

    @SerializedName("medium")
    MEDIUM,

    @SerializedName("conservative")
    CONSERVATIVE,
}
