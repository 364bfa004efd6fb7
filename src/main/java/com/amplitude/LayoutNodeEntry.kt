package com.amplitude

import androidx.compose.ui.layout.LayoutInfo

/**
 * constraints is a packed Long; owner is null when there is no captured parent node.
 */
internal class LayoutNodeEntry(
    val layoutNode: LayoutInfo,
    val owner: CapturedNode?,
    val index: Int,
    val constraints: Long
) : LayoutEntry
