package com.amplitude

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutInfo

/**
 * constraints is the offset added to this node's bounds; owner is null when there is no captured
 * parent node.
 */
internal class LayoutNodeEntry(
    val layoutNode: LayoutInfo,
    val owner: SemanticsNode?,
    val index: Int,
    val constraints: Offset
) : LayoutEntry
