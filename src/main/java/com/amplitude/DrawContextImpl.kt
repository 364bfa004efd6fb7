/*
 * Presents a draw scope's shared drawParams as a Compose DrawContext. Canvas, density, layout
 * direction and size are not stored here: each getter reads from the scope's drawParams and each
 * setter writes back to them. A change made through this context is therefore seen by the scope,
 * and a change made on the scope is seen here.
 */
package com.amplitude

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class DrawContextImpl(private val drawScope: DrawScopeImpl) : DrawContext {
    /**
     * Built once at construction from this context, not on each access.
     */
    override val transform: ContextDrawTransform = DrawTransformFactory.create(this)

    override var canvas: Canvas
        get() = drawScope.drawParams.canvas
        set(value) {
            drawScope.drawParams.canvas = value
        }

    override var density: Density
        get() = drawScope.drawParams.density
        set(value) {
            drawScope.drawParams.density = value
        }

    override var layoutDirection: LayoutDirection
        get() = drawScope.drawParams.layoutDirection
        set(value) {
            drawScope.drawParams.layoutDirection = value
        }

    override var size: Size
        get() = drawScope.drawParams.size
        set(value) {
            drawScope.drawParams.size = value
        }
}
