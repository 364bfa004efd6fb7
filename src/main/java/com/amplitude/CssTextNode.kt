package com.amplitude

/**
 * A text node; with [isStyle] its text is the CSS of the enclosing style element.
 */
class CssTextNode(
    id: Int,
    val textContent: String,
    val isStyle: Boolean = false,
) : BaseNode(id, NodeType.Text.value)
