/*
 * A log message with a header, then the node hierarchy string on the next line.
 */
package com.amplitude

class RRMobileHierarchyLog(
    private val hierarchy: String,
) : () -> String {
    override fun invoke(): String = "Node hierarchy:\n$hierarchy"
}
