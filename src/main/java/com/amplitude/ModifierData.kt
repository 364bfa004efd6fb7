package com.amplitude

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.ModifierInfo
import androidx.compose.ui.platform.InspectableValue

/**
 * One modifier of a layout node as the capture reads it: its info (element and coordinates), the
 * element's hash for the composition cache, its inspectable value when it has one, and for a
 * graphicsLayer the scope its block or values resolve to (null for any other modifier).
 */
internal data class ModifierData(
    val modifierInfo: ModifierInfo,
    val modifierHash: Int,
    val inspectableFallback: InspectableValue?,
    val resolvedGraphicsLayerScope: GraphicsLayerScope?,
)
