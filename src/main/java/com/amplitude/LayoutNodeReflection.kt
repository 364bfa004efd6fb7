package com.amplitude

import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import java.lang.reflect.Field

/**
 * Reads what Compose keeps internal about layout nodes: their children, their Modifier.Node chain
 * and the root of an AndroidComposeView. Every read gives null instead of throwing.
 */
internal object LayoutNodeReflection {
    /**
     * The live children list of [layoutInfo]; it is the same object on every call while the node
     * lives.
     */
    @Suppress("UNCHECKED_CAST")
    fun getChildrenOrNull(layoutInfo: LayoutInfo): List<LayoutInfo>? =
        runCatching { ComposeReflection.childrenMethod.value?.invoke(layoutInfo) as? List<LayoutInfo> }.getOrNull()

    /**
     * The NodeChain of [layoutInfo], to pass to [getHeadOrNull].
     */
    fun getNodeChainOrNull(layoutInfo: LayoutInfo): Any? =
        runCatching { ComposeReflection.nodesMethod.value?.invoke(layoutInfo) }.getOrNull()

    /**
     * The first Modifier.Node of [chain]; the rest follow through [getChildOrNull], in the order
     * of the layout node's modifierInfo, and end with the chain's tail node.
     */
    fun getHeadOrNull(chain: Any): Modifier.Node? =
        runCatching { (ReflectionCache.headField.value as? Field)?.get(chain) as? Modifier.Node }.getOrNull()

    /**
     * The node after this one in the chain; null when there is none or the read fails.
     */
    fun getChildOrNull(node: Modifier.Node): Modifier.Node? =
        runCatching { ComposeReflection.childField.value?.get(node) as? Modifier.Node }.getOrNull()

    /**
     * The root layout node of [view] when it is an AndroidComposeView, else null, so any view can
     * be passed.
     */
    fun getRootOrNull(view: View): LayoutInfo? =
        runCatching {
            // A missing class gives null here, which == true treats as not a compose view, so
            // rootMethod is never called.
            if (ReflectionCache.composeViewClass.value?.isInstance(view) == true) {
                // as? turns a result that isn't a LayoutInfo into null rather than a cast failure.
                ComposeReflection.rootMethod.value?.invoke(view) as? LayoutInfo
            } else {
                null
            }
        }.getOrNull()
}
