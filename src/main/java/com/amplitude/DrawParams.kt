/*
 * Holds the mutable density, layout direction, canvas and size that a draw context reads and
 * writes in place.
 */
package com.amplitude

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal data class DrawParams(
    var density: Density,
    var layoutDirection: LayoutDirection,
    var canvas: Canvas,
    var size: Size
)
