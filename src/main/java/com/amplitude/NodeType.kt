package com.amplitude

/**
 * Serialized DOM node kinds, numbered as in rrweb's snapshot format.
 */
enum class NodeType(val value: Int) {
    /**
     * Values are rrweb's wire numbers; don't reorder or renumber them.
     */
    Document(0),
    DocumentType(1),
    Element(2),
    Text(3),
    CDATA(4),
    Comment(5),
}
