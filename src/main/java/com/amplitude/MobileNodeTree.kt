package com.amplitude

/**
 * An element node of the DOM-like tree sent to the player.
 */
class MobileNodeTree(
    id: Int,
    tag: String,
    val attributes: AttributeMap = mutableMapOf(),
    val childNodes: List<BaseNode> = emptyList(),
) : BaseNode(id, NodeType.Element.value) {
    /**
     * Kept as a property, since the constructor's tag parameter is not one.
     */
    val tagName: String = tag

    companion object {
        /** Fixed ids; IdGenerator issues only ids above them. */
        fun rootId(): Int = 1

        fun bodyId(): Int = 2

        fun styleId(): Int = 3
    }
}
