/*
 * Lazily builds a message with the hierarchy text below its header.
 */
package com.amplitude

class ViewHierarchyLog(
    private val hierarchy: String,
) : () -> String {
    override fun invoke(): String = "View hierarchy:\n$hierarchy"
}
