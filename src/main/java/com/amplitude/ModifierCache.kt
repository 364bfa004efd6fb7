package com.amplitude

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.node.DrawModifierNode

/**
 * State the Compose capture keeps between snapshots: the composition cache of each layout node
 * and what it resolves masks and images with.
 */
internal class ModifierCache(
    val privacyResolver: ViewPrivacyResolver,
    val logger: AdvancedLogger,
) {
    val layoutCache = LayoutCache()

    /**
     * Cached children entries, one map per depth, keyed by node id. Entries stay until replaced.
     */
    class LayoutCache {
        private val depths = HashMap<Int, MutableMap<Int, CachedChildren>>()

        // Creates the depth's map on first use, so this never returns null. These are plain
        // HashMaps, not safe to use from several threads at once.
        fun getCacheMapForDepth(depth: Int): MutableMap<Int, CachedChildren> = depths.getOrPut(depth) { HashMap() }

        /**
         * The entry of node [id] at [depth]; [create] runs only when there is none yet.
         */
        fun getChildrenOrPut(
            depth: Int,
            id: Int,
            create: () -> CachedChildren,
        ): CachedChildren = getCacheMapForDepth(depth).getOrPut(id, create)
    }

    companion object {
        /**
         * The node that draws for [node]: the node itself when it draws, else the first drawing
         * node it delegates to. A node wrapping an older Modifier.Element draws only when that
         * element is a DrawModifier, though it always implements DrawModifierNode.
         */
        fun drawNodeOf(node: Modifier.Node): DrawModifierNode? {
            // A BackwardsCompatNode is judged by the element it wraps, not by its own type.
            if (ReflectionCache.elementClass.value?.isInstance(node) == true) {
                // A reflection failure counts as no element, so the node is treated as not
                // drawing.
                val element = runCatching { elementFieldAccessor.value?.get(node) }.getOrNull()
                return if (element is DrawModifier) node as? DrawModifierNode else null
            }
            // Depth-first: the first delegate that draws, or one found inside it, is returned.
            return node as? DrawModifierNode
                ?: generateSequence(ModifierNodeUnwrapper(node)) { LayoutNodeReflection.getChildOrNull(it) }
                    .firstNotNullOfOrNull { drawNodeOf(it) }
        }
    }
}
