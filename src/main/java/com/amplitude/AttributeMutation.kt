/*
 * Pairs a node id with the attributes changed on it.
 */
package com.amplitude

class AttributeMutation(
    val id: Int,
    val attributes: AttributeMap,
)
