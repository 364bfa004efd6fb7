package com.amplitude

import androidx.compose.ui.layout.LayoutInfo
import java.lang.ref.WeakReference

/**
 * A layout node's entry in the composition cache: the hashes of its modifiers when last captured
 * and its children list. The list is Compose's own live view of the node's children, so it
 * follows later changes and lives as long as the layout node; it is held weakly so the cache
 * keeps no removed node alive.
 */
internal data class CachedChildren(
    val modifierHashCodes: List<Int>,
    val childrenRef: WeakReference<List<LayoutInfo>?>,
)
