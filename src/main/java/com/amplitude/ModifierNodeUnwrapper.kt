/*
 * Reads a node's linked node through a reflected field, yielding null if the field is unavailable
 * or its value is not a Modifier.Node.
 */
package com.amplitude

import androidx.compose.ui.Modifier

internal object ModifierNodeUnwrapper : (Modifier.Node) -> Modifier.Node? {
    override fun invoke(node: Modifier.Node): Modifier.Node? {
        return runCatching {
            ComposeReflection.linkedNodeField.value?.get(node) as? Modifier.Node
        }.getOrNull()
    }
}
