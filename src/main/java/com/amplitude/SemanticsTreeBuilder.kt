/*
 * Converts an Android View, and any Compose layout nodes reached from it, into a tree of
 * SemanticsNode values, one queued entry at a time. create seeds a queue with the root view and
 * keeps calling buildNode, which removes the head entry, converts it and appends its child entries
 * to the tail, so the tree is built breadth-first. View entries go to the lazily built node
 * mapper. Layout node entries are read through their modifiers for scroll offsets, graphicsLayer
 * alpha, layoutId labels and mask modes, attached to their owner, and checked against a per-depth
 * children cache. Nodes whose Modifier.Node chain draws get a snapshot capture that is kept in the
 * privacy resolver's view cache and reused while size and modifier hashes stay the same.
 */
package com.amplitude

import android.view.View
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.node.InteroperableComposeUiNode
import androidx.compose.ui.platform.InspectableValue
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.common.Logger
import java.lang.ref.WeakReference

/**
 * Builds SemanticsNode trees from raw Hierarchy.
 * Each call converts one queued hierarchy node and appends its children to the queue.
 */
internal class SemanticsTreeBuilder(
    internal val logger: AdvancedLogger,
    internal val privacyResolver: ViewPrivacyResolver,
    internal val webViewManager: WebViewManager,
) {
    internal val lazyBlockFactory = lazy { DefaultBlockFactory }
    /**
     * The mapper is created with this builder on the first view entry, so a tree with no view
     * entries never builds it.
     */
    private val lazyNodeMapper = lazy(SessionStateFactory(this))
    /**
     * One modifier cache serves every buildNode call on this builder, so its layout cache outlives
     * a single create call.
     */
    private val lazyModifierCache = lazy { ModifierCache(privacyResolver, logger) }

    /**
     * Builds the tree of [view] and everything under it, breadth-first through [buildNode]. A
     * failure anywhere fails the whole result.
     */
    fun create(view: View): Result<SemanticsNode> =
        runCatching {
            // The seed entry has no owner, which marks it as the root of the result.
            val queue = ArrayDeque<HierarchyNode>(listOf(ViewHierarchyNode(view, null)))
            // Only the first dequeued node is returned; nodes built by later calls are reachable
            // only through the owners they were attached to.
            val root = buildNode(queue)
            while (queue.isNotEmpty()) {
                buildNode(queue)
            }
            root
        }

    /**
     * Removes the head of parsableStates, so calling it on an empty queue throws
     * NoSuchElementException. It returns the built node and appends that node's child entries to
     * the same queue, which later calls then consume.
     */
    fun buildNode(parsableStates: ArrayDeque<HierarchyNode>): SemanticsNode {
        val item = parsableStates.removeFirst()
        val (root, viewChildren) =
            when (item) {
                is LayoutNodeEntry -> {
                    val modifierCache = lazyModifierCache.value
                    val layoutInfo = item.layoutNode
                    // Detached, unplaced, or zero-width or zero-height layout nodes are not
                    // measured or read; they yield NodeTreeDefaults.EMPTY instead.
                    if (!layoutInfo.isAttached || !layoutInfo.isPlaced || layoutInfo.width <= 0 || layoutInfo.height <= 0) {
                        NodeTreeDefaults.EMPTY
                    } else {
                        // The id serves both as the emitted node id and as the key into the layout
                        // cache and the view cache.
                        val defaultId = modifierCache.privacyResolver.idForNode(layoutInfo, null)
                        val owner = item.owner
                        val modifierInfo = layoutInfo.getModifierInfo()
                        val coordinates = layoutInfo.coordinates
                        val bounds = coordinates.boundsInParent()

                        var scrollX = 0
                        var scrollY = 0
                        var mask: String? = null
                        var overrideIdentifier: String? = null

                        // With no modifiers, the first modifier's bounds fall back to the node's
                        // own bounds.
                        val modifierBounds = modifierInfo.firstOrNull()?.coordinates?.boundsInParent() ?: bounds
                        // For example, node bounds at (10, 20) and first-modifier bounds at (4, 5)
                        // give an offset of (6, 15); children receive this value when they are
                        // queued.
                        val offsetFromZero = bounds.topLeft - modifierBounds.topLeft
                        // Bounds are shifted by the offset this entry was queued with, which its
                        // parent computed as offsetFromZero.
                        val adjustedBounds =
                            (if (modifierInfo.isEmpty()) bounds else modifierBounds).translate(item.constraints)

                        // Alpha multiplies down the tree: an owner alpha of 0.5 and a
                        // graphicsLayer alpha of 0.5 give children 0.25.
                        var bubbledAlpha = owner?.alpha ?: 1f

                        // Parse each modifier into its hash and preprocessed payload
                        val modifierData =
                            buildList {
                                for (modifier in modifierInfo) {
                                    val element = modifier.modifier
                                    val inspectableValue = element as? InspectableValue
                                    val modifierHash = element.hashCode()

                                    // Only the first MaskModifierElement in the chain sets the
                                    // mask, because later ones are skipped once mask is non-null.
                                    if (mask == null && element is MaskModifierElement) {
                                        mask = element.mode
                                    }

                                    val name = inspectableValue?.nameFallback
                                    var parsed: ModifierData
                                    // Modifiers that are not inspectable or have no name are still
                                    // recorded, with no graphics layer scope, so hashes and draw
                                    // pairing keep one entry per modifier.
                                    if (inspectableValue == null || name == null) {
                                        parsed =
                                            ModifierData(
                                                modifierInfo = modifier,
                                                modifierHash = modifierHash,
                                                inspectableFallback = inspectableValue,
                                                resolvedGraphicsLayerScope = null,
                                            )
                                    } else {
                                        parsed =
                                            when (name) {
                                                "layoutInScroll" -> {
                                                    // The scroll position comes from ScrollState.value
                                                    // and later fills paddingLeft or paddingTop. A
                                                    // missing or mistyped isVertical counts as
                                                    // horizontal, and when several scroll modifiers are
                                                    // present the last one wins per axis.
                                                    val elementsMap =
                                                        inspectableValue.inspectableElements.associate { it.name to it.value }
                                                    val isVertical =
                                                        elementsMap["isVertical"] as? Boolean
                                                            ?: false
                                                    val scrollState =
                                                        elementsMap["state"] as? ScrollState
                                                    scrollState?.let {
                                                        val pos = it.value
                                                        if (isVertical) {
                                                            scrollY = pos
                                                        } else {
                                                            scrollX = pos
                                                        }
                                                    }
                                                    ModifierData(modifier, modifierHash, inspectableValue, null)
                                                }

                                                "graphicsLayer" -> {
                                                    val elementsMap =
                                                        inspectableValue.inspectableElements.associate { it.name to it.value }
                                                    // If the modifier carries a block lambda, it runs on
                                                    // a fresh scope; otherwise a scope is built from the
                                                    // alpha, translationX and translationY entries,
                                                    // defaulting to 1, 0 and 0 when they are absent or
                                                    // not Float.
                                                    val blockValue =
                                                        (elementsMap["block"] as? (GraphicsLayerScope.() -> Unit))
                                                            ?.let { scope ->
                                                                GraphicsLayerScope().apply(scope)
                                                            } ?: run {
                                                            val scope = GraphicsLayerScope()
                                                            scope.alpha = (elementsMap["alpha"] as? Float) ?: 1f
                                                            scope.translationX =
                                                                elementsMap["translationX"] as? Float ?: 0f
                                                            scope.translationY =
                                                                elementsMap["translationY"] as? Float ?: 0f
                                                            scope
                                                        }
                                                    ModifierData(
                                                        modifier,
                                                        modifierHash,
                                                        inspectableValue,
                                                        blockValue,
                                                    )
                                                }

                                                "layoutId" -> {
                                                    // Each layoutId modifier overwrites the label, so
                                                    // the last one wins, and a non-String value resets
                                                    // it to null.
                                                    overrideIdentifier = inspectableValue.valueOverride as? String
                                                    ModifierData(modifier, modifierHash, inspectableValue, null)
                                                }

                                                else -> {
                                                    ModifierData(modifier, modifierHash, inspectableValue, null)
                                                }
                                            }
                                    }

                                    add(parsed)

                                    // A graphicsLayer's alpha is folded into the alpha bubbled down to children.
                                    parsed.resolvedGraphicsLayerScope?.let { scope ->
                                        bubbledAlpha *= scope.alpha
                                    }
                                }
                            }

                        // Label from layoutId; the owner's "amp-mask" overrides any mask found on the modifiers
                        val overriddenId = overrideIdentifier ?: "unknown"
                        // Precedence: an owner mask of "amp-mask" beats everything, then the first
                        // modifier mask, then the owner's mask. For example, a modifier
                        // "amp-unmask" under an "amp-mask" owner still ends up as "amp-mask".
                        if (owner?.mask == "amp-mask") {
                            mask = "amp-mask"
                        } else if (mask == null) {
                            mask = owner?.mask
                        }

                        // isBlock is true only for the exact mask string "amp-block".
                        val isBlock = mask == "amp-block"
                        // Non-null only for layout nodes that host an Android View.
                        val interopView = (layoutInfo as? InteroperableComposeUiNode)?.getInteropView()

                        // Bounds are truncated to Int, scroll offsets travel in the padding
                        // fields, and elevation defaults to 1f when there is no owner.
                        val primaryNode =
                            SemanticsNode(
                                nodeId = defaultId,
                                viewClassName = overriddenId,
                                src = null,
                                isVisible = isBlock,
                                text = null,
                                x = adjustedBounds.left.toInt(),
                                y = adjustedBounds.top.toInt(),
                                rotation = 0f,
                                width = adjustedBounds.width.toInt(),
                                height = adjustedBounds.height.toInt(),
                                paddingLeft = scrollX,
                                paddingTop = scrollY,
                                transform = null,
                                mask = mask,
                                hint = null,
                                isClipChildren = false,
                                leftMargin = null,
                                elevation = owner?.elevation ?: 1f,
                                alpha = bubbledAlpha,
                            )

                        // The node is attached before its children are queued, so every descendant
                        // finds it already linked into the tree.
                        owner?.addChild(primaryNode)

                        // Exactly one of three child lists is chosen: none for invisible nodes, a
                        // single view entry for interop hosts, or the cached layout children
                        // otherwise.
                        if (primaryNode.isInvisible) {
                            // Invisible nodes are not traversed further
                            primaryNode to emptyList<HierarchyNode>()
                        } else if (interopView != null) {
                            // Interop views continue as view hierarchy nodes
                            primaryNode to listOf<HierarchyNode>(ViewHierarchyNode(interopView, primaryNode))
                        } else {
                            // ── Composition cache ──────────────────────────────────────────────
                            // Entries are keyed by depth and node id and hold the modifier hashes
                            // and a weak reference to the node's children.
                            val newHashes = modifierData.map { it.modifierHash }
                            // On the first sight of a (depth, id) pair, the current hashes are
                            // stored together with a weak reference to the children list read by
                            // reflection. Later visits reuse the stored reference instead of
                            // reading it again.
                            val cachedChildrenEntry =
                                modifierCache.layoutCache.getChildrenOrPut(item.index, defaultId) {
                                    CachedChildren(newHashes, WeakReference(LayoutNodeReflection.getChildrenOrNull(layoutInfo)))
                                }

                            // Detect hash change once per node using the modifier hashes list.
                            val hashChanged = cachedChildrenEntry.modifierHashCodes != newHashes
                            // The loop walks only the cached hashes, so it logs when a cached
                            // position differs or is missing from the new list; if the new list
                            // only appends hashes after an identical prefix, nothing is logged.
                            if (hashChanged && modifierCache.logger.isEnabled(Logger.LogMode.DEBUG)) {
                                // Log the first differing hash for input change diagnosis
                                for (i in cachedChildrenEntry.modifierHashCodes.indices) {
                                    if (i >= newHashes.size || newHashes[i] != cachedChildrenEntry.modifierHashCodes[i]) {
                                        modifierCache.logger.debug(
                                            "Modifier hash changed for node: $defaultId, layoutInfo: $layoutInfo, modifiers: ${modifierInfo.map { it.modifier }} ",
                                        )
                                        break
                                    }
                                }
                            }
                            // When hashes change, store a copy with the new hashes and the same children reference.
                            val currentNodeCache =
                                if (hashChanged) {
                                    // The copy keeps the existing children reference and is
                                    // written back under the same depth and id, so the next visit
                                    // compares against these hashes.
                                    cachedChildrenEntry.copy(modifierHashCodes = newHashes).also {
                                        modifierCache.layoutCache
                                            .getCacheMapForDepth(item.index)[defaultId] = it
                                    }
                                } else {
                                    cachedChildrenEntry
                                }

                            // ── Composition pipeline ────────────────────────────────────────────
                            // Modifier.Node chain of the layout node, read via reflection
                            val composerModifiers =
                                generateSequence(
                                    LayoutNodeReflection.getNodeChainOrNull(layoutInfo)
                                        ?.let { LayoutNodeReflection.getHeadOrNull(it) },
                                ) { LayoutNodeReflection.getChildOrNull(it) }
                                    .toList()

                            // Pair each modifier's data with its Modifier.Node
                            val hiddenModifiers = composerModifiers.iterator()
                            val visibleModifiers = modifierData.iterator()

                            var hasDrawingOps = false
                            val drawDataList =
                                buildList {
                                    // Modifiers and Modifier.Nodes are paired by position, and
                                    // pairing stops at the shorter list, so unpaired entries on
                                    // either side are dropped.
                                    while (visibleModifiers.hasNext() && hiddenModifiers.hasNext()) {
                                        val visibleModifier = visibleModifiers.next()
                                        val modifierNode = hiddenModifiers.next()

                                        // Any pair whose node yields a draw node marks this layout
                                        // node as drawing.
                                        val drawNode = ModifierCache.drawNodeOf(modifierNode)
                                        if (drawNode != null) hasDrawingOps = true
                                        add(ModifierNodeData(visibleModifier, drawNode))
                                    }
                                }

                            // Nodes without drawing operations get no snapshot provider.
                            if (hasDrawingOps) {
                                val compositionHolder = primaryNode.transientProps
                                val nodeKey = primaryNode.id

                                val data =
                                    CompositionData(
                                        nodeName = primaryNode.viewClassName,
                                        width = primaryNode.width,
                                        height = primaryNode.height,
                                        density = layoutInfo.density,
                                        layoutDirection = layoutInfo.layoutDirection,
                                        offset = modifierBounds.topLeft,
                                        nodes = drawDataList,
                                        contentAlpha = owner?.alpha ?: 1f,
                                    )

                                // Reuse the cached entry when width, height and modifier hashes are unchanged.
                                val canonicalExisting = privacyResolver.viewCache.get(nodeKey) as? ViewSnapshotCapture
                                // A cached capture is reused only when width, height and modifier
                                // hashes all match. Otherwise a new capture is built, with
                                // "amp-mask" giving CONSERVATIVE, "amp-unmask" giving LIGHT and
                                // anything else using the configured level or LIGHT, and it
                                // replaces the cache entry for this id. A reused capture keeps the
                                // mask level it was built with.
                                compositionHolder.snapshotProvider =
                                    if (canonicalExisting != null &&
                                        canonicalExisting.width == data.width &&
                                        canonicalExisting.height == data.height &&
                                        !hashChanged
                                    ) {
                                        canonicalExisting
                                    } else {
                                        ViewSnapshotCapture(
                                            data,
                                            when (mask) {
                                                "amp-mask" -> MaskLevel.CONSERVATIVE
                                                "amp-unmask" -> MaskLevel.LIGHT
                                                else -> privacyResolver.privacyConfig.maskLevel ?: MaskLevel.LIGHT
                                            },
                                            privacyResolver.logger,
                                        ).also {
                                            privacyResolver.viewCache.put(nodeKey, it)
                                        }
                                    }
                            }

                            // A weak reference that has already been cleared yields no children
                            // for this pass.
                            val children = currentNodeCache.childrenRef.get()
                            val safeChildren =
                                if (children == null) {
                                    emptyList()
                                } else {
                                    // Each child is queued with this node as owner, this entry's
                                    // index, and this node's offsetFromZero.
                                    children.map { LayoutNodeEntry(it, primaryNode, item.index, offsetFromZero) }.toList()
                                }
                            primaryNode to safeChildren
                        }
                    }
                }

                is ViewHierarchyNode -> lazyNodeMapper.value.buildViewNode(item)
            }

        // Appending to the tail, rather than the head, is what makes traversal breadth-first.
        parsableStates.addAll(viewChildren)
        return root
    }
}
