/*
 * Wraps a Canvas so that everything drawn through it reaches the wrapped canvas, except text and
 * bitmap content, which become filled boxes of the same place and size. Every drawText,
 * drawTextRun and drawPosText call measures its width, from the paint or from MeasuredText, and
 * goes through maskText, which places the box by alignment, then textBox, which fills it. Glyph
 * and path text go to textBox directly. Every bitmap, mesh and nine-patch draw goes through
 * maskImage with its destination box. The other calls here are forwarded one to one, so save
 * counts, matrices and clips are those of the wrapped canvas. The scratch paints and the bounds
 * rectangle are reused across calls, so draws into one instance must not run concurrently.
 */
package com.amplitude

import android.graphics.BlendMode
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DrawFilter
import android.graphics.Matrix
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.RenderNode
import android.graphics.fonts.Font
import android.graphics.text.MeasuredText

/**
 * A Canvas that draws on [canvas], except that text and bitmaps become solid boxes: text in its
 * paint's colour over the line's ascent to descent, bitmaps in light grey over their bounds. So
 * masked text and images never reach the recording.
 *
 * Everything Compose and text layout call is passed on to [canvas], state (save, transforms,
 * clips) included; this Canvas's own state is never used. isHardwareAccelerated is its own
 * (false, like the picture recording it wraps): Canvas's constructor calls it before [canvas] is
 * set.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
internal class MaskingCanvas(
    private val canvas: Canvas,
) : Canvas() {
    /**
     * Reused for every text box; textBox overwrites all its attributes from the caller's paint on
     * each call, so nothing carries over from one box to the next.
     */
    private val textBoxPaint = Paint()
    /**
     * Light grey with the default fill style; the paint passed to a bitmap draw is ignored, so its
     * alpha, filter or shader never changes the box.
     */
    private val imageBoxPaint = Paint().apply { color = Color.LTGRAY }
    /**
     * Scratch rectangle shared by drawBitmapMesh, drawTextOnPath and drawGlyphs; each of them
     * resets or overwrites it before use, and textBox and maskImage never touch it.
     */
    private val bounds = RectF()

    /**
     * A box [width] wide on the line of [baseline], placed at [x] as the paint's text alignment
     * places the text.
     */
    private fun maskText(x: Float, baseline: Float, width: Float, paint: Paint) {
        // Canvas treats x as the text's left edge, centre or right edge by textAlign; e.g. x = 100
        // and width = 40 give left 100 (LEFT), 80 (CENTER) or 60 (RIGHT).
        val left =
            when (paint.textAlign) {
                Paint.Align.CENTER -> x - width / 2
                Paint.Align.RIGHT -> x - width
                else -> x
            }
        // Ascent is negative and descent positive, so baseline 200, ascent -18 and descent 5 give
        // a box from 182 to 205: the line's full height rather than the glyphs' ink.
        val metrics = paint.fontMetrics
        textBox(left, baseline + metrics.ascent, left + width, baseline + metrics.descent, paint)
    }

    /**
     * Fills the box in the text paint's colour.
     */
    private fun textBox(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        // Copying the paint keeps its colour, alpha, shader and colour filter, so the box takes on
        // the text's look; a gradient text fill gives a gradient box.
        textBoxPaint.set(paint)
        // Without this, stroked text would draw only the outline of a box, leaving its inside
        // open.
        textBoxPaint.style = Paint.Style.FILL
        canvas.drawRect(left, top, right, bottom, textBoxPaint)
    }

    /**
     * All bitmap-like draws end here; the box is drawn under the wrapped canvas's current matrix
     * and clip, so a translated or scaled draw lands where the image would.
     */
    private fun maskImage(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ) = canvas.drawRect(left, top, right, bottom, imageBoxPaint)

    // ── State, passed on ─────────────────────────────────────────────────────────────────────

    override fun isOpaque(): Boolean = canvas.isOpaque

    /**
     * Size queries report the wrapped canvas, e.g. the recording's size, because this Canvas was
     * built with no bitmap of its own.
     */
    override fun getWidth(): Int = canvas.width

    override fun getHeight(): Int = canvas.height

    override fun getDensity(): Int = canvas.density

    override fun setDensity(density: Int) {
        canvas.density = density
    }

    override fun getMaximumBitmapWidth(): Int = canvas.maximumBitmapWidth

    override fun getMaximumBitmapHeight(): Int = canvas.maximumBitmapHeight

    /**
     * Z ordering of render nodes is switched on the wrapped canvas, around the drawRenderNode
     * calls forwarded below.
     */
    override fun enableZ() = canvas.enableZ()

    override fun disableZ() = canvas.disableZ()

    /**
     * Save and saveLayer return the wrapped canvas's counts, so a count a caller keeps for
     * restoreToCount matches the stack it restores.
     */
    override fun save(): Int = canvas.save()

    /**
     * Layers open on the wrapped canvas, so boxes drawn while a layer is open are composited with
     * that layer's alpha and blend.
     */
    override fun saveLayer(
        bounds: RectF?,
        paint: Paint?,
        saveFlags: Int,
    ): Int = canvas.saveLayer(bounds, paint, saveFlags)

    override fun saveLayer(bounds: RectF?, paint: Paint?): Int = canvas.saveLayer(bounds, paint)

    override fun saveLayer(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        paint: Paint?,
        saveFlags: Int,
    ): Int = canvas.saveLayer(left, top, right, bottom, paint, saveFlags)

    override fun saveLayer(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        paint: Paint?,
    ): Int = canvas.saveLayer(left, top, right, bottom, paint)

    override fun saveLayerAlpha(
        bounds: RectF?,
        alpha: Int,
        saveFlags: Int,
    ): Int = canvas.saveLayerAlpha(bounds, alpha, saveFlags)

    override fun saveLayerAlpha(bounds: RectF?, alpha: Int): Int = canvas.saveLayerAlpha(bounds, alpha)

    override fun saveLayerAlpha(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        alpha: Int,
        saveFlags: Int,
    ): Int = canvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags)

    override fun saveLayerAlpha(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        alpha: Int,
    ): Int = canvas.saveLayerAlpha(left, top, right, bottom, alpha)

    override fun restore() = canvas.restore()

    /**
     * Read from the wrapped canvas, since this Canvas's own save stack never moves.
     */
    override fun getSaveCount(): Int = canvas.saveCount

    override fun restoreToCount(saveCount: Int) = canvas.restoreToCount(saveCount)

    /**
     * A translate before drawText moves the text box by the same amount, because both reach the
     * wrapped canvas.
     */
    override fun translate(dx: Float, dy: Float) = canvas.translate(dx, dy)

    override fun scale(sx: Float, sy: Float) = canvas.scale(sx, sy)

    override fun rotate(degrees: Float) = canvas.rotate(degrees)

    override fun skew(sx: Float, sy: Float) = canvas.skew(sx, sy)

    override fun concat(matrix: Matrix?) = canvas.concat(matrix)

    override fun setMatrix(matrix: Matrix?) = canvas.setMatrix(matrix)

    /**
     * Fills ctm with the wrapped canvas's matrix, the same one drawBitmap(bitmap, matrix, paint)
     * concatenates onto.
     */
    override fun getMatrix(ctm: Matrix) = canvas.getMatrix(ctm)

    /**
     * Each clip returns the wrapped canvas's answer: true while its clip stays non-empty.
     */
    override fun clipRect(rect: RectF, op: Region.Op): Boolean = canvas.clipRect(rect, op)

    override fun clipRect(rect: Rect, op: Region.Op): Boolean = canvas.clipRect(rect, op)

    override fun clipRect(rect: RectF): Boolean = canvas.clipRect(rect)

    override fun clipRect(rect: Rect): Boolean = canvas.clipRect(rect)

    override fun clipRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        op: Region.Op,
    ): Boolean = canvas.clipRect(left, top, right, bottom, op)

    override fun clipRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): Boolean = canvas.clipRect(left, top, right, bottom)

    override fun clipRect(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ): Boolean = canvas.clipRect(left, top, right, bottom)

    override fun clipOutRect(rect: RectF): Boolean = canvas.clipOutRect(rect)

    override fun clipOutRect(rect: Rect): Boolean = canvas.clipOutRect(rect)

    override fun clipOutRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): Boolean = canvas.clipOutRect(left, top, right, bottom)

    override fun clipOutRect(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ): Boolean = canvas.clipOutRect(left, top, right, bottom)

    override fun clipPath(path: Path, op: Region.Op): Boolean = canvas.clipPath(path, op)

    override fun clipPath(path: Path): Boolean = canvas.clipPath(path)

    override fun clipOutPath(path: Path): Boolean = canvas.clipOutPath(path)

    /**
     * Gives the bounds of the wrapped clip in local coordinates; false when that clip is empty.
     */
    override fun getClipBounds(bounds: Rect): Boolean = canvas.getClipBounds(bounds)

    /**
     * A draw filter set here applies alike to the forwarded draws and to the masking boxes, since
     * all of them land on the wrapped canvas.
     */
    override fun getDrawFilter(): DrawFilter? = canvas.drawFilter

    override fun setDrawFilter(filter: DrawFilter?) {
        canvas.drawFilter = filter
    }

    /**
     * Rejection tests use the wrapped canvas's matrix and clip, the same clip that receives the
     * draws.
     */
    override fun quickReject(rect: RectF, type: EdgeType): Boolean = canvas.quickReject(rect, type)

    override fun quickReject(rect: RectF): Boolean = canvas.quickReject(rect)

    override fun quickReject(path: Path, type: EdgeType): Boolean = canvas.quickReject(path, type)

    override fun quickReject(path: Path): Boolean = canvas.quickReject(path)

    override fun quickReject(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        type: EdgeType,
    ): Boolean = canvas.quickReject(left, top, right, bottom, type)

    override fun quickReject(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): Boolean = canvas.quickReject(left, top, right, bottom)

    // ── Shapes, passed on ────────────────────────────────────────────────────────────────────

    override fun drawPicture(picture: Picture) = canvas.drawPicture(picture)

    /**
     * Pictures and render nodes are handed whole to the wrapped canvas.
     */
    override fun drawPicture(picture: Picture, dst: RectF) = canvas.drawPicture(picture, dst)

    override fun drawPicture(picture: Picture, dst: Rect) = canvas.drawPicture(picture, dst)

    override fun drawRenderNode(renderNode: RenderNode) = canvas.drawRenderNode(renderNode)

    override fun drawArc(
        oval: RectF,
        startAngle: Float,
        sweepAngle: Float,
        useCenter: Boolean,
        paint: Paint,
    ) = canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint)

    override fun drawArc(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        startAngle: Float,
        sweepAngle: Float,
        useCenter: Boolean,
        paint: Paint,
    ) = canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint)

    /**
     * Colour fills cover the wrapped canvas's whole clip, as they would when drawn on it directly.
     */
    override fun drawARGB(a: Int, r: Int, g: Int, b: Int) = canvas.drawARGB(a, r, g, b)

    override fun drawRGB(r: Int, g: Int, b: Int) = canvas.drawRGB(r, g, b)

    override fun drawColor(color: Int) = canvas.drawColor(color)

    override fun drawColor(color: Long) = canvas.drawColor(color)

    override fun drawColor(color: Int, mode: PorterDuff.Mode) = canvas.drawColor(color, mode)

    override fun drawColor(color: Int, mode: BlendMode) = canvas.drawColor(color, mode)

    override fun drawColor(color: Long, mode: BlendMode) = canvas.drawColor(color, mode)

    override fun drawPaint(paint: Paint) = canvas.drawPaint(paint)

    override fun drawCircle(
        cx: Float,
        cy: Float,
        radius: Float,
        paint: Paint,
    ) = canvas.drawCircle(cx, cy, radius, paint)

    override fun drawLine(
        startX: Float,
        startY: Float,
        stopX: Float,
        stopY: Float,
        paint: Paint,
    ) = canvas.drawLine(startX, startY, stopX, stopY, paint)

    override fun drawLines(
        pts: FloatArray,
        offset: Int,
        count: Int,
        paint: Paint,
    ) = canvas.drawLines(pts, offset, count, paint)

    override fun drawLines(pts: FloatArray, paint: Paint) = canvas.drawLines(pts, paint)

    override fun drawOval(oval: RectF, paint: Paint) = canvas.drawOval(oval, paint)

    override fun drawOval(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        paint: Paint,
    ) = canvas.drawOval(left, top, right, bottom, paint)

    override fun drawPath(path: Path, paint: Paint) = canvas.drawPath(path, paint)

    override fun drawPoint(x: Float, y: Float, paint: Paint) = canvas.drawPoint(x, y, paint)

    override fun drawPoints(
        pts: FloatArray?,
        offset: Int,
        count: Int,
        paint: Paint,
    ) = canvas.drawPoints(pts, offset, count, paint)

    override fun drawPoints(pts: FloatArray, paint: Paint) = canvas.drawPoints(pts, paint)

    override fun drawRect(rect: RectF, paint: Paint) = canvas.drawRect(rect, paint)

    override fun drawRect(r: Rect, paint: Paint) = canvas.drawRect(r, paint)

    override fun drawRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        paint: Paint,
    ) = canvas.drawRect(left, top, right, bottom, paint)

    override fun drawRoundRect(
        rect: RectF,
        rx: Float,
        ry: Float,
        paint: Paint,
    ) = canvas.drawRoundRect(rect, rx, ry, paint)

    override fun drawRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        rx: Float,
        ry: Float,
        paint: Paint,
    ) = canvas.drawRoundRect(left, top, right, bottom, rx, ry, paint)

    override fun drawDoubleRoundRect(
        outer: RectF,
        outerRx: Float,
        outerRy: Float,
        inner: RectF,
        innerRx: Float,
        innerRy: Float,
        paint: Paint,
    ) = canvas.drawDoubleRoundRect(outer, outerRx, outerRy, inner, innerRx, innerRy, paint)

    override fun drawDoubleRoundRect(
        outer: RectF,
        outerRadii: FloatArray,
        inner: RectF,
        innerRadii: FloatArray,
        paint: Paint,
    ) = canvas.drawDoubleRoundRect(outer, outerRadii, inner, innerRadii, paint)

    override fun drawVertices(
        mode: VertexMode,
        vertexCount: Int,
        verts: FloatArray,
        vertOffset: Int,
        texs: FloatArray?,
        texOffset: Int,
        colors: IntArray?,
        colorOffset: Int,
        indices: ShortArray?,
        indexOffset: Int,
        indexCount: Int,
        paint: Paint,
    ) = canvas.drawVertices(
        mode,
        vertexCount,
        verts,
        vertOffset,
        texs,
        texOffset,
        colors,
        colorOffset,
        indices,
        indexOffset,
        indexCount,
        paint,
    )

    // ── Bitmaps, drawn as boxes ──────────────────────────────────────────────────────────────

    override fun drawBitmap(
        bitmap: Bitmap,
        left: Float,
        top: Float,
        paint: Paint?,
    ) = maskImage(left, top, left + bitmap.width, top + bitmap.height)

    /**
     * Only dst places the box, whatever region src selects; a null src makes no difference.
     */
    override fun drawBitmap(
        bitmap: Bitmap,
        src: Rect?,
        dst: RectF,
        paint: Paint?,
    ) = maskImage(dst.left, dst.top, dst.right, dst.bottom)

    /**
     * Int bounds become Float with no rounding change, e.g. Rect(10, 20, 60, 50) gives a 50x30
     * box.
     */
    override fun drawBitmap(
        bitmap: Bitmap,
        src: Rect?,
        dst: Rect,
        paint: Paint?,
    ) = maskImage(dst.left.toFloat(), dst.top.toFloat(), dst.right.toFloat(), dst.bottom.toFloat())

    /**
     * Colour-array bitmaps are boxed width by height from (x, y); stride, offset and hasAlpha do
     * not affect the box.
     */
    override fun drawBitmap(
        colors: IntArray,
        offset: Int,
        stride: Int,
        x: Float,
        y: Float,
        width: Int,
        height: Int,
        hasAlpha: Boolean,
        paint: Paint?,
    ) = maskImage(x, y, x + width, y + height)

    /**
     * The Int sums are taken before conversion, so x = 5 and width = 20 give a right edge of 25f.
     */
    override fun drawBitmap(
        colors: IntArray,
        offset: Int,
        stride: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        hasAlpha: Boolean,
        paint: Paint?,
    ) = maskImage(x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat())

    /**
     * Here the bitmap is placed by a matrix rather than a rectangle.
     */
    override fun drawBitmap(bitmap: Bitmap, matrix: Matrix, paint: Paint?) {
        // Saving first keeps the concatenated matrix out of later draws; the restore below undoes
        // just this save.
        canvas.save()
        // The box is drawn in the bitmap's own space, so a matrix mapping (x, y) to (2x + 10, 2y)
        // turns a 50x30 bitmap into the box from (10, 0) to (110, 60).
        canvas.concat(matrix)
        maskImage(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        canvas.restore()
    }

    /**
     * The box covers every vertex of the mesh.
     */
    override fun drawBitmapMesh(
        bitmap: Bitmap,
        meshWidth: Int,
        meshHeight: Int,
        verts: FloatArray,
        vertOffset: Int,
        colors: IntArray?,
        colorOffset: Int,
        paint: Paint?,
    ) {
        // Cleared first so that a box left from an earlier call never widens this one.
        bounds.setEmpty()
        // A mesh of meshWidth x meshHeight cells has (meshWidth + 1) x (meshHeight + 1) vertices
        // of two floats each; meshWidth 2 and meshHeight 1 give 6 vertices, so end = vertOffset +
        // 12.
        val end = vertOffset + (meshWidth + 1) * (meshHeight + 1) * 2
        for (i in vertOffset until end step 2) {
            // verts[i] is a vertex's x and verts[i + 1] its y; colors plays no part in the box.
            bounds.union(verts[i], verts[i + 1])
        }
        maskImage(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    /**
     * A nine-patch is boxed over its destination, however its stretchable parts would lay out.
     */
    override fun drawPatch(
        patch: NinePatch,
        dst: Rect,
        paint: Paint?,
    ) = maskImage(dst.left.toFloat(), dst.top.toFloat(), dst.right.toFloat(), dst.bottom.toFloat())

    override fun drawPatch(
        patch: NinePatch,
        dst: RectF,
        paint: Paint?,
    ) = maskImage(dst.left, dst.top, dst.right, dst.bottom)

    // ── Text, drawn as boxes ─────────────────────────────────────────────────────────────────

    override fun drawText(
        text: CharArray,
        index: Int,
        count: Int,
        x: Float,
        y: Float,
        paint: Paint,
    ) = maskText(x, y, paint.measureText(text, index, count), paint)

    /**
     * Widths come from the paint's measureText over just the drawn characters, so a string and its
     * CharArray form give the same box.
     */
    override fun drawText(
        text: String,
        x: Float,
        y: Float,
        paint: Paint,
    ) = maskText(x, y, paint.measureText(text), paint)

    /**
     * start is inclusive and end exclusive: drawText("hello", 1, 3, ...) is boxed to the width of
     * "el".
     */
    override fun drawText(
        text: String,
        start: Int,
        end: Int,
        x: Float,
        y: Float,
        paint: Paint,
    ) = maskText(x, y, paint.measureText(text, start, end), paint)

    override fun drawText(
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        y: Float,
        paint: Paint,
    ) = maskText(x, y, paint.measureText(text, start, end), paint)

    /**
     * A text run is boxed by the run's own width; the context characters around it and isRtl are
     * not used for the box.
     */
    override fun drawTextRun(
        text: CharArray,
        index: Int,
        count: Int,
        contextIndex: Int,
        contextCount: Int,
        x: Float,
        y: Float,
        isRtl: Boolean,
        paint: Paint,
    ) = maskText(x, y, paint.measureText(text, index, count), paint)

    override fun drawTextRun(
        text: CharSequence,
        start: Int,
        end: Int,
        contextStart: Int,
        contextEnd: Int,
        x: Float,
        y: Float,
        isRtl: Boolean,
        paint: Paint,
    ) = maskText(x, y, paint.measureText(text, start, end), paint)

    /**
     * MeasuredText already holds its measurements, so the width for start to end is read from it
     * instead of being measured again.
     */
    override fun drawTextRun(
        text: MeasuredText,
        start: Int,
        end: Int,
        contextStart: Int,
        contextEnd: Int,
        x: Float,
        y: Float,
        isRtl: Boolean,
        paint: Paint,
    ) = maskText(x, y, text.getWidth(start, end), paint)

    /**
     * One box per character, at its given position.
     */
    override fun drawPosText(text: CharArray, index: Int, count: Int, pos: FloatArray, paint: Paint) {
        // pos holds one (x, y) pair per character from index on: character index + i sits at
        // pos[2i], pos[2i + 1], so count 3 reads pos[0] to pos[5].
        for (i in 0 until count) {
            // Each position is taken as x and baseline by maskText, so textAlign still shifts each
            // character's box.
            maskText(pos[i * 2], pos[i * 2 + 1], paint.measureText(text, index + i, 1), paint)
        }
    }

    /**
     * The whole string is boxed, one character per position pair.
     */
    override fun drawPosText(
        text: String,
        pos: FloatArray,
        paint: Paint,
    ) = drawPosText(text.toCharArray(), 0, text.length, pos, paint)

    /**
     * The box covers the path, widened by the line's ascent and descent.
     */
    override fun drawTextOnPath(
        text: CharArray,
        index: Int,
        count: Int,
        path: Path,
        hOffset: Float,
        vOffset: Float,
        paint: Paint,
    ) {
        // The path's bounds stand in for where the glyphs would go; hOffset and vOffset are not
        // applied.
        path.computeBounds(bounds, true)
        val metrics = paint.fontMetrics
        // Ascent is negative, so the box grows up by the ascent and down by the descent: a flat
        // path at y = 100 with ascent -18 and descent 5 gives 82 to 105.
        textBox(bounds.left, bounds.top + metrics.ascent, bounds.right, bounds.bottom + metrics.descent, paint)
    }

    /**
     * Delegates to the CharArray form with the whole string.
     */
    override fun drawTextOnPath(
        text: String,
        path: Path,
        hOffset: Float,
        vOffset: Float,
        paint: Paint,
    ) = drawTextOnPath(text.toCharArray(), 0, text.length, path, hOffset, vOffset, paint)

    /**
     * One box per glyph, over the glyph's bounds at its given position.
     */
    override fun drawGlyphs(
        glyphIds: IntArray,
        glyphIdOffset: Int,
        positions: FloatArray,
        positionOffset: Int,
        glyphCount: Int,
        font: Font,
        paint: Paint,
    ) {
        for (i in 0 until glyphCount) {
            // The bounds come relative to the glyph's origin on its baseline, so ink above the
            // baseline has a negative top.
            font.getGlyphBounds(glyphIds[glyphIdOffset + i], paint, bounds)
            // positions holds one (x, y) pair per glyph from positionOffset on; glyph i moves to
            // positions[positionOffset + 2i] and the entry after it.
            bounds.offset(positions[positionOffset + i * 2], positions[positionOffset + i * 2 + 1])
            // Boxes follow each glyph's ink bounds, unlike maskText's ascent-to-descent height, so
            // a period gets a smaller box than a capital.
            textBox(bounds.left, bounds.top, bounds.right, bounds.bottom, paint)
        }
    }
}
