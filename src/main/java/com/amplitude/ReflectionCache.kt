package com.amplitude

import java.lang.reflect.AccessibleObject
import java.lang.reflect.Method

/**
 * Compose's internal classes that the capture reads by reflection, each looked up once. A class
 * that cannot be loaded (no Compose in the app, or another Compose version) gives null.
 */
internal object ReflectionCache {
    /** The View that hosts a composition. */
    val composeViewClass: Lazy<Class<*>?> = lazy(AndroidComposeViewLoader)

    /** A layout node; it implements the public LayoutInfo. */
    val layoutNodeClass: Lazy<Class<*>?> = lazy { classOrNull("androidx.compose.ui.node.LayoutNode") }

    /** A layout node's chain of Modifier.Nodes; its "head" field is the first node. */
    val headClass: Lazy<Class<*>?> = lazy { classOrNull("androidx.compose.ui.node.NodeChain") }

    /** The node that wraps a Modifier.Element that is not a node element, in its "element" field. */
    val elementClass: Lazy<Class<*>?> = lazy { classOrNull("androidx.compose.ui.node.BackwardsCompatNode") }

    /** The layer a graphicsLayer modifier draws through. */
    val layerClass: Lazy<Class<*>?> = lazy { classOrNull("androidx.compose.ui.node.OwnedLayer") }

    /** NodeChain's "head" field, made accessible. */
    val headField: Lazy<AccessibleObject?> = lazy(HeadFieldAccessor)

    /**
     * Any failure to load, not only a missing class, gives null, so every caller must handle null.
     */
    private fun classOrNull(name: String): Class<*>? = runCatching { Class.forName(name) }.getOrNull()
}

/**
 * The method of [clazz] itself with this exact name and parameter types, made accessible, or null
 * when there is none.
 */
internal fun findMethod(
    clazz: Class<*>,
    name: String,
    vararg parameterTypes: Class<*>,
): Method? =
    runCatching {
        // getDeclaredMethod skips inherited methods. Any failure, including being refused access,
        // gives null.
        clazz.getDeclaredMethod(name, *parameterTypes).apply { isAccessible = true }
    }.getOrNull()
