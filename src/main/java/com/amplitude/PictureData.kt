/*
 * Bundles a recorded Picture with a Compose Offset.
 */
package com.amplitude

import android.graphics.Picture
import androidx.compose.ui.geometry.Offset

internal data class PictureData(
    val picture: Picture,
    val offset: Offset,
)
