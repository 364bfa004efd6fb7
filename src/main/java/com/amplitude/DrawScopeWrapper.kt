package com.amplitude

import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/**
 * The ContentDrawScope a DrawModifierNode is recorded into. drawContent draws nothing: each draw
 * node of a layout node is recorded into a picture of its own.
 */
internal class DrawScopeWrapper(
    params: DrawParams,
) : DrawScopeImpl(params), ContentDrawScope {
    override fun drawContent() = Unit

    /**
     * Draws everything after this call at [alpha] (0 to 1), through a layer that stays open until
     * the recording ends; at 1 no layer is added.
     */
    fun setAlpha(alpha: Float) {
        // A layer at alpha 1 would change nothing, so none is saved and the canvas's save count
        // stays as it was.
        if (alpha < 1f) {
            drawParams.canvas.saveLayer(size.toRect(), Paint().also { it.alpha = alpha })
        }
    }
}
