package com.amplitude

/**
 * Data of an rrweb mouse-interaction event: what happened, on which node, where.
 */
class MouseInteractionData(
    val type: Int,
    val id: Int,
    val x: Float,
    val y: Float,
    val source: Int = IncrementalSource.MouseInteraction.value,
)
