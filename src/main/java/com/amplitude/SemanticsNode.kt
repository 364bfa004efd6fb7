/*
 * Describes one captured view as a tree node, holding its position, size, styling, content fields
 * and links to its parent and next sibling. Children are attached through addChild, which keeps
 * parentId and the sibling chain consistent. computeRenderedStyle fills the transient rendered
 * style from the node's snapshot provider. copy makes a detached copy that keeps the parent link
 * but drops the children, the sibling link and the transient properties.
 */
package com.amplitude

import android.graphics.Matrix

data class SemanticsNode(
    val nodeId: Int,
    val viewClassName: String,
    val viewId: String? = null,
    val text: String? = null,
    val isVisible: Boolean = false,
    val tagName: String = "div",
    val x: Int,
    val y: Int,
    val scaleX: Float = 0f,
    val width: Int,
    val height: Int,
    val paddingLeft: Int = 0,
    val paddingTop: Int = 0,
    val transform: Matrix? = null,
    private val leftMargin: Margin? = null,
    private val rightMargin: Margin? = null,
    var backgroundColor: Int? = null,
    val src: String? = null,
    val hint: String? = null,
    val alt: String? = null,
    var parentId: Int? = null,
    var nextSiblingId: Int? = null,
    val childNodes: MutableList<SemanticsNode> = mutableListOf(),
    val visible: Boolean = false,
    val rotation: Float? = null,
    val alpha: Float = 1f,
    val elevation: Float = 1f,
    @Transient var renderedStyle: String? = null,
    @Transient val transientProps: TransientProps = TransientProps(),
    val mask: String? = null,
    val isClipChildren: Boolean = false,
) : BaseNode(nodeId, NodeType.Element.value) {

    /**
     * Blocked nodes (isVisible marks the placeholder) and fully transparent ones show no content.
     */
    val isInvisible: Boolean
        get() = isVisible || alpha < 0.001f

    /**
     * Links the node under this one by setting its parentId to this node's id and pointing the
     * previous last child's nextSiblingId at it. For example, adding C after A and B sets
     * B.nextSiblingId to C's id. Adding the same node twice lists it twice.
     */
    fun addChild(node: SemanticsNode) {
        node.parentId = id
        childNodes.lastOrNull()?.nextSiblingId = node.id
        childNodes.add(node)
    }

    /**
     * Overwrites renderedStyle with the snapshot key from the transient snapshot provider, so the
     * style becomes null when no provider is set.
     */
    fun computeRenderedStyle(privacyResolver: ViewPrivacyResolver, logger: AdvancedLogger) {
        this.renderedStyle = transientProps.snapshotProvider?.captureSnapshotKey(privacyResolver, logger)
    }

    /**
     * Copies this node without its children, its next sibling and its transient properties.
     */
    fun copy() = SemanticsNode(
        nodeId,
        viewClassName,
        viewId,
        text,
        isVisible,
        tagName,
        x,
        y,
        scaleX,
        width,
        height,
        paddingLeft,
        paddingTop,
        transform,
        leftMargin,
        rightMargin,
        backgroundColor,
        src,
        hint,
        alt,
        parentId,
        null,
        childNodes = mutableListOf(),
        visible,
        rotation,
        alpha,
        elevation,
        renderedStyle,
        transientProps = TransientProps(),
        mask = mask,
        isClipChildren = isClipChildren,
    )

    /**
     * Short debug form showing only the class name, view id, position and size.
     */
    override fun toString(): String {
        return "[$viewClassName $viewId] " +
            "[xy=${x},${y}] " +
            "[wh=${width}x${height}]"
    }
}
