/*
 * One rrweb added-node entry: the node under parentId, with nextId its following sibling or null.
 */
package com.amplitude

class NodeAddition(
    val node: Any,
    val parentId: Int,
    val nextId: Int?,
)
