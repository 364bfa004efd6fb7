package com.amplitude

/**
 * Results shared by every capture.
 */
internal object NodeTreeDefaults {
    /**
     * A zero-sized node with no children to walk, returned for a layout node that is not shown.
     * It is never attached to a parent, so it adds nothing to the tree.
     */
    val EMPTY: Pair<SemanticsNode, List<HierarchyNode>> =
        SemanticsNode(
            nodeId = -1,
            viewClassName = "empty",
            x = 0,
            y = 0,
            width = 0,
            height = 0,
        ) to emptyList()
}
