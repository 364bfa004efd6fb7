package com.amplitude

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatingNode
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Members of Compose's internal classes that the capture reads, each looked up once. Members that
 * are internal to Compose carry its module suffix ($ui_release) on the JVM. Null when a member
 * cannot be found, so the capture then sees no children or no modifier nodes.
 */
internal object ComposeReflection {
    /** LayoutNode.children: a live list of the node's children, cached by its child vector. */
    val childrenMethod: Lazy<Method?> = layoutNodeMethod("getChildren\$ui_release")

    /** LayoutNode._children: the MutableVector behind [childrenMethod]'s list. */
    val childrenVectorMethod: Lazy<Method?> = layoutNodeMethod("get_children\$ui_release")

    /** LayoutNode.nodes: the node's NodeChain. */
    val nodesMethod: Lazy<Method?> = layoutNodeMethod("getNodes\$ui_release")

    /** AndroidComposeView.root: the root LayoutNode of the view's composition. */
    val rootMethod: Lazy<Method?> = lazy { ReflectionCache.composeViewClass.value?.let { findMethod(it, "getRoot") } }

    /** Modifier.Node.child: the next node of the chain, toward the tail. */
    val childField: Lazy<Field?> = lazy { accessibleField(Modifier.Node::class.java, "child") }

    /** DelegatingNode.delegate: the last node it delegated to; earlier ones follow through child. */
    val linkedNodeField: Lazy<Field?> = lazy { accessibleField(DelegatingNode::class.java, "delegate") }

    /**
     * Lazy, so the lookup runs on first use. A null result is kept as well, so a failed lookup is
     * never retried.
     */
    private fun layoutNodeMethod(name: String): Lazy<Method?> =
        lazy { ReflectionCache.layoutNodeClass.value?.let { findMethod(it, name) } }

    /**
     * getDeclaredField sees only fields declared on this class, not inherited ones. Any failure,
     * including denied access, yields null.
     */
    private fun accessibleField(
        clazz: Class<*>,
        name: String,
    ): Field? = runCatching { clazz.getDeclaredField(name).apply { isAccessible = true } }.getOrNull()
}
