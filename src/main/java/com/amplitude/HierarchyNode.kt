package com.amplitude

/**
 * An item of the capture walk: a View or a Compose layout node, with the node of its parent.
 */
sealed interface HierarchyNode
