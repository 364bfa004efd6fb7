package com.amplitude

import android.view.View

/**
 * A View to capture; [parent] is the node its own node is added to (null for a window's root).
 */
internal class ViewHierarchyNode(
    val view: View,
    val parent: SemanticsNode?,
) : HierarchyNode
