/*
 * Every primitive goes through primitives, which points one shared CanvasDrawScope at
 * drawParams.canvas before each call, so swapping the canvas affects the next call without
 * rebuilding the scope. Layout direction, density and font scale are read from drawParams on every
 * access. The CanvasDrawScope only supplies drawing; its own size, density and layout direction
 * are never set here, so anything derived from size comes from this scope's drawContext instead.
 */
package com.amplitude

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

/**
 * A DrawScope over [drawParams]: its drawContext reads and writes them, and every primitive is
 * drawn by Compose's CanvasDrawScope on the params' current canvas, so a canvas set through the
 * drawContext is drawn on from then on.
 */
internal open class DrawScopeImpl(
    val drawParams: DrawParams,
) : DrawScope {
    /**
     * Created once and given this scope; DrawScope's size, and the defaults derived from it such
     * as center, are read through this context.
     */
    override val drawContext: DrawContext = DrawContextImpl(this)

    /**
     * A single instance is reused for every call, and only its canvas is reassigned.
     */
    private val canvasDrawScope = CanvasDrawScope()

    /** The CanvasDrawScope pointed at the current canvas; it reads no other param of its own. */
    private val primitives: DrawScope
        get() = canvasDrawScope.also { it.drawContext.canvas = drawParams.canvas }

    /**
     * Read live, so a change to drawParams shows on the next access.
     */
    override val layoutDirection: LayoutDirection
        get() = drawParams.layoutDirection

    /**
     * Density and font scale both come from the one Density in drawParams, so callers' dp and sp
     * conversions follow it.
     */
    override val density: Float
        get() = drawParams.density.density

    override val fontScale: Float
        get() = drawParams.density.fontScale

    /**
     * Each override passes its arguments unchanged and in order to the matching CanvasDrawScope
     * overload on the current canvas; the brush and color variants differ only in their paint
     * source.
     */
    override fun drawLine(
        brush: Brush,
        start: Offset,
        end: Offset,
        strokeWidth: Float,
        cap: StrokeCap,
        pathEffect: PathEffect?,
        alpha: Float,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawLine(brush, start, end, strokeWidth, cap, pathEffect, alpha, colorFilter, blendMode)

    override fun drawLine(
        color: Color,
        start: Offset,
        end: Offset,
        strokeWidth: Float,
        cap: StrokeCap,
        pathEffect: PathEffect?,
        alpha: Float,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawLine(color, start, end, strokeWidth, cap, pathEffect, alpha, colorFilter, blendMode)

    /**
     * When topLeft is given without a size, DrawScope's default size is the space left after
     * topLeft, computed from drawContext.size.
     */
    override fun drawRect(
        brush: Brush,
        topLeft: Offset,
        size: Size,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawRect(brush, topLeft, size, alpha, style, colorFilter, blendMode)

    override fun drawRect(
        color: Color,
        topLeft: Offset,
        size: Size,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawRect(color, topLeft, size, alpha, style, colorFilter, blendMode)

    /**
     * Draws the whole image at topLeft at its own pixel size.
     */
    override fun drawImage(
        image: ImageBitmap,
        topLeft: Offset,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawImage(image, topLeft, alpha, style, colorFilter, blendMode)

    /**
     * Hidden from callers but still overridden here; it forwards the source and destination
     * rectangles as given.
     */
    @Deprecated("Replaced by the overload with filterQuality", level = DeprecationLevel.HIDDEN)
    override fun drawImage(
        image: ImageBitmap,
        srcOffset: IntOffset,
        srcSize: IntSize,
        dstOffset: IntOffset,
        dstSize: IntSize,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawImage(image, srcOffset, srcSize, dstOffset, dstSize, alpha, style, colorFilter, blendMode)

    override fun drawRoundRect(
        brush: Brush,
        topLeft: Offset,
        size: Size,
        cornerRadius: CornerRadius,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawRoundRect(brush, topLeft, size, cornerRadius, alpha, style, colorFilter, blendMode)

    /**
     * In this color overload DrawScope puts style before alpha, unlike the brush overload; the
     * call keeps that order, and swapping them would not compile because the types differ.
     */
    override fun drawRoundRect(
        color: Color,
        topLeft: Offset,
        size: Size,
        cornerRadius: CornerRadius,
        style: DrawStyle,
        alpha: Float,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawRoundRect(color, topLeft, size, cornerRadius, style, alpha, colorFilter, blendMode)

    /**
     * If center is omitted, DrawScope's default is the scope's center, taken from drawContext.size
     * rather than from the canvas.
     */
    override fun drawCircle(
        brush: Brush,
        radius: Float,
        center: Offset,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawCircle(brush, radius, center, alpha, style, colorFilter, blendMode)

    override fun drawCircle(
        color: Color,
        radius: Float,
        center: Offset,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawCircle(color, radius, center, alpha, style, colorFilter, blendMode)

    override fun drawOval(
        brush: Brush,
        topLeft: Offset,
        size: Size,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawOval(brush, topLeft, size, alpha, style, colorFilter, blendMode)

    override fun drawOval(
        color: Color,
        topLeft: Offset,
        size: Size,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawOval(color, topLeft, size, alpha, style, colorFilter, blendMode)

    /**
     * Angles are in degrees, measured clockwise from the positive x axis; useCenter closes the arc
     * through the oval's centre.
     */
    override fun drawArc(
        brush: Brush,
        startAngle: Float,
        sweepAngle: Float,
        useCenter: Boolean,
        topLeft: Offset,
        size: Size,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawArc(brush, startAngle, sweepAngle, useCenter, topLeft, size, alpha, style, colorFilter, blendMode)

    override fun drawArc(
        color: Color,
        startAngle: Float,
        sweepAngle: Float,
        useCenter: Boolean,
        topLeft: Offset,
        size: Size,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawArc(color, startAngle, sweepAngle, useCenter, topLeft, size, alpha, style, colorFilter, blendMode)

    /**
     * The path is drawn in the current canvas's coordinates, with no offset added here.
     */
    override fun drawPath(
        path: Path,
        color: Color,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawPath(path, color, alpha, style, colorFilter, blendMode)

    override fun drawPath(
        path: Path,
        brush: Brush,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawPath(path, brush, alpha, style, colorFilter, blendMode)

    /**
     * pointMode decides whether the points become dots, pairs forming separate segments, or one
     * connected polyline.
     */
    override fun drawPoints(
        points: List<Offset>,
        pointMode: PointMode,
        color: Color,
        strokeWidth: Float,
        cap: StrokeCap,
        pathEffect: PathEffect?,
        alpha: Float,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawPoints(points, pointMode, color, strokeWidth, cap, pathEffect, alpha, colorFilter, blendMode)

    override fun drawPoints(
        points: List<Offset>,
        pointMode: PointMode,
        brush: Brush,
        strokeWidth: Float,
        cap: StrokeCap,
        pathEffect: PathEffect?,
        alpha: Float,
        colorFilter: ColorFilter?,
        blendMode: BlendMode,
    ) = primitives.drawPoints(points, pointMode, brush, strokeWidth, cap, pathEffect, alpha, colorFilter, blendMode)
}
