/*
 * Bundles a node name, integer width and height, density, layout direction, offset, a list of
 * ModifierNodeData and a content alpha into one immutable value with data-class equality.
 */
package com.amplitude

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal data class CompositionData(
    val nodeName: String,
    val width: Int,
    val height: Int,
    val density: Density,
    val layoutDirection: LayoutDirection,
    val offset: Offset,
    val nodes: List<ModifierNodeData>,
    val contentAlpha: Float
)
