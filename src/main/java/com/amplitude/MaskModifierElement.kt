/*
 * Supplies the Compose modifier element that creates a MaskModifierNode with a mode string and
 * later copies a changed mode into the existing node instead of recreating it.
 */
package com.amplitude

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/**
 * As a data class, it compares equal by mode, which tells Compose whether update is needed.
 */
public data class MaskModifierElement(
    val mode: String
) : ModifierNodeElement<MaskModifierNode>() {

    override fun create(): MaskModifierNode {
        return MaskModifierNode(mode)
    }

    override fun update(node: MaskModifierNode) {
        node.mode = mode
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "ampMask"
        value = mode
    }

    override fun toString(): String = "MaskElement(mode=$mode)"
}
