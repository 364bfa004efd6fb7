package com.amplitude

import androidx.compose.ui.graphics.drawscope.DrawContext

/**
 * Each call builds a new transform; nothing is cached across contexts.
 */
internal object DrawTransformFactory {
    /**
     * The transform of [drawContext]: it changes that context's canvas and size.
     */
    fun create(drawContext: DrawContext): ContextDrawTransform = ContextDrawTransform(drawContext)
}
