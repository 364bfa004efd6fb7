/*
 * Implements Compose's DrawTransform by forwarding each transform and clip directly to the canvas
 * of the wrapped DrawContext, so every call changes that canvas's current matrix or clip in place.
 * Calls accumulate in the order made, and nothing here saves or restores the canvas. Only inset
 * also changes state outside the canvas, by shrinking the context's size.
 */
package com.amplitude

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawTransform

class ContextDrawTransform(
    val drawContext: DrawContext
) : DrawTransform {

    override val center: Offset
        get() = drawContext.size.center

    override val size: Size
        get() = drawContext.size

    override fun transform(matrix: Matrix) {
        drawContext.canvas.concat(matrix)
    }

    override fun translate(left: Float, top: Float) {
        drawContext.canvas.translate(left, top)
    }

    override fun rotate(degrees: Float, pivot: Offset) {
        val canvas = drawContext.canvas
        // Translating to the pivot, rotating, then translating back makes the rotation turn around
        // the pivot instead of the canvas origin; for example, a pivot at (10,20) maps to itself.
        canvas.translate(pivot.x, pivot.y)
        canvas.rotate(degrees)
        canvas.translate(-pivot.x, -pivot.y)
    }

    override fun scale(
        scaleX: Float,
        scaleY: Float,
        pivot: Offset
    ) {
        val canvas = drawContext.canvas
        // This uses the same translate, scale and translate-back sequence as rotate, so the pivot
        // stays fixed while other points move toward or away from it.
        canvas.translate(pivot.x, pivot.y)
        canvas.scale(scaleX, scaleY)
        canvas.translate(-pivot.x, -pivot.y)
    }

    override fun inset(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float
    ) {
        val canvas = drawContext.canvas

        // Opposite insets are summed: a 100x50 size with left 10, right 20, top 5 and bottom 5
        // becomes 70x40.
        val newSize = Size(
            width = drawContext.size.width - (left + right),
            height = drawContext.size.height - (top + bottom)
        )

        // Insets larger than the size would give a negative dimension; require throws
        // IllegalArgumentException before the size or canvas is changed.
        require(newSize.width >= 0.0f && newSize.height >= 0.0f) {
            "Width and height must be greater than or equal to zero"
        }

        // The size is narrowed and the origin moves to the inset's top-left corner, so later
        // drawing at (0,0) lands inside the inset area.
        drawContext.size = newSize
        canvas.translate(left, top)
    }

    override fun clipRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        clipOp: ClipOp
    ) {
        drawContext.canvas.clipRect(left, top, right, bottom, clipOp)
    }

    override fun clipPath(
        path: Path,
        clipOp: ClipOp
    ) {
        drawContext.canvas.clipPath(path, clipOp)
    }
}
