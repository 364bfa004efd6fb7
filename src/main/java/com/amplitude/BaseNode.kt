package com.amplitude

/**
 * A serialized node: its id and rrweb node type.
 */
abstract class BaseNode(
    val id: Int,
    val type: Int,
)
