package com.amplitude

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.layout.LayoutInfo
import java.lang.ref.WeakReference

/**
 * A layout node's children list with the child vector that backs it, held weakly.
 */
internal data class LayoutNodeChildren(
    val children: List<LayoutInfo>,
    val vectorRef: WeakReference<MutableVector<*>?>,
)
