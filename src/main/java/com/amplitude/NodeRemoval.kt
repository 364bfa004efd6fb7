/*
 * One rrweb removed-node entry: the removed node's id and its parent's id, which may be null.
 */
package com.amplitude

class NodeRemoval(
    val id: Int,
    val parentId: Int?,
)
