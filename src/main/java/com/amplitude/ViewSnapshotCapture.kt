/*
 * Records each draw-modifier node of a composition into its own Picture at 0.4 scale, using a
 * masking canvas under conservative masking. A running alpha from graphics layers carries into
 * later drawing nodes. captureSnapshotKey then draws those pictures at their offsets from the
 * composition origin and encodes the result. On API 29+ it renders through a RenderNode and
 * HardwareRenderer into an ImageReader. Otherwise it draws into a bitmap borrowed from the
 * resolver's pool. The encoded key is kept, so only the first successful call renders.
 */
package com.amplitude

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.Picture
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Build
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas as ComposeCanvas
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.node.DrawModifierNode
import com.amplitude.android.sessionreplay.config.MaskLevel

/**
 * ViewSnapshotProvider for Compose by recording and rendering DrawModifierNode content.
 *
 * This implementation extracts draw-only content from composable hierarchy and renders
 * it to an off-screen RenderNode/HardwareBuffer for encoding.
 */
internal class ViewSnapshotCapture(
    compositionData: CompositionData,
    maskLevel: MaskLevel,
    logger: AdvancedLogger
) : SnapshotProvider {

    private val nodeName: String
    val width: Int
    val height: Int
    private val origin: Offset
    /**
     * Fixed factor for both output size and every recorded drawing; a 1080x2400 composition yields
     * a 432x960 snapshot.
     */
    private val scale: Float = 0.4f
    private val scaledWidth: Int
    private val scaledHeight: Int

    /**
     * Set by the first successful capture; once non-null, captureSnapshotKey returns it without
     * drawing again.
     */
    private var snapshotKey: String? = null
    /**
     * Filled only in init, one entry per draw-modifier node, paired with the node's unscaled
     * top-left in its parent.
     */
    private val pictures = ArrayList<PictureData>()

    init {
        nodeName = compositionData.nodeName
        width = compositionData.width
        height = compositionData.height
        origin = compositionData.offset
        // toInt truncates, so sizes round down.
        scaledWidth = (width * scale).toInt()
        scaledHeight = (height * scale).toInt()

        // If either scaled side truncates to zero, nothing is recorded, and captureSnapshotKey
        // returns null. A 2-pixel-wide composition gives 0.8, which becomes 0.
        if (scaledWidth > 0 && scaledHeight > 0) {
            // Starts at the composition's content alpha. It is multiplied by the graphics-layer
            // alpha of each non-drawing node, so it only affects drawing nodes later in the list.
            var contentAlpha = compositionData.contentAlpha
            for (node in compositionData.nodes) {
                node.drawModifierNode?.let { drawModifierNode ->
                    val coordinates = node.modifierData.modifierInfo.coordinates
                    val bounds = coordinates.boundsInParent()
                    val width = (bounds.width * scale).toInt()
                    // Each picture is recorded at the node's scaled size.
                    val height = (bounds.height * scale).toInt()
                    val picture = Picture()
                    val pictureCanvas = if (maskLevel == MaskLevel.CONSERVATIVE) {
                        MaskingCanvas(picture.beginRecording(width, height))
                    } else {
                        picture.beginRecording(width, height)
                    }
                    val canvas = ComposeCanvas(pictureCanvas)
                    val params = DrawParams(
                        density = compositionData.density,
                        layoutDirection = compositionData.layoutDirection,
                        canvas = canvas,
                        size = bounds.size
                    )

                    val drawScope = DrawScopeWrapper(params)

                    // The alpha accumulated so far applies to this node's drawing.
                    drawScope.setAlpha(contentAlpha)

                    // Scaling the canvas first lets the node draw in its unscaled coordinates yet
                    // fit the scaled picture.
                    canvas.scale(scale, scale)
                    // A failing node is logged and skipped, and its picture is still ended and
                    // stored.
                    drawSafely(drawScope, drawModifierNode, logger)
                    picture.endRecording()

                    pictures.add(PictureData(picture, bounds.topLeft))
                } ?: run {
                    val layerScope = node.modifierData.resolvedGraphicsLayerScope
                    if (layerScope != null) {
                        // With alpha 0.8 and a layer alpha of 0.5, later drawing nodes get 0.4.
                        contentAlpha *= layerScope.alpha
                    }
                }
            }
        }
    }

    override fun captureSnapshotKey(privacyResolver: ViewPrivacyResolver, logger: AdvancedLogger): String? {
        var bitmap: Bitmap? = null
        try {
            // Renders only when no key exists yet and something was recorded.
            if (this.snapshotKey == null && this.pictures.isNotEmpty()) {

                // Render through a hardware RenderNode on API 29+, otherwise draw into a pooled bitmap
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val renderNode = RenderNode(nodeName).apply {
                        setPosition(0, 0, scaledWidth, scaledHeight)
                    }
                    val recordingCanvas = renderNode.beginRecording()
                    pictures.forEach { pictureData ->
                        recordingCanvas.save()
                        // An offset of (100,200) with origin (0,50) gives (100,150)*0.4 = (40,60).
                        val translate = (pictureData.offset - origin) * scale
                        recordingCanvas.translate(translate.x, translate.y)
                        recordingCanvas.drawPicture(pictureData.picture)
                        recordingCanvas.restore()
                    }
                    renderNode.endRecording()

                    var imageReader: ImageReader? = null
                    var hwRenderer: HardwareRenderer? = null
                    var hardwareBuffer: HardwareBuffer? = null
                    var image: Image? = null

                    try {
                        // Holds one RGBA image whose buffer the GPU can both render into and
                        // sample from, so it can be wrapped as a hardware bitmap.
                        imageReader = ImageReader.newInstance(
                            scaledWidth,
                            scaledHeight,
                            PixelFormat.RGBA_8888,
                            1,
                            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
                                    or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
                        )

                        hwRenderer = HardwareRenderer()
                        hwRenderer.setSurface(imageReader.surface)
                        hwRenderer.setContentRoot(renderNode)
                        // Waiting for present ensures the frame reaches the ImageReader before
                        // acquireNextImage is called.
                        hwRenderer.createRenderRequest()
                            .setWaitForPresent(true)
                            .syncAndDraw()

                        // These throws send missing results to the outer catch, which logs them.
                        image = imageReader.acquireNextImage() ?: throw RuntimeException("No Image")
                        hardwareBuffer = image.hardwareBuffer ?: throw RuntimeException("No HardwareBuffer")
                        val hardwareBitmap = Bitmap.wrapHardwareBuffer(hardwareBuffer, null)
                            ?: throw RuntimeException("Create Bitmap Failed")

                        // Encode the rendered image
                        this.snapshotKey = BitmapEncoder.encode(hardwareBitmap)
                    } finally {
                        // Native resources are released whether rendering succeeded or threw.
                        hardwareBuffer?.close()
                        image?.close()
                        hwRenderer?.destroy()
                        imageReader?.close()

                        // Frees the display list recorded from the pictures.
                        renderNode.discardDisplayList()
                    }
                } else {
                    // Pooled bitmap, reused across snapshots and returned to the pool below.
                    bitmap = privacyResolver.lazyBitmapPool.value.obtain(scaledWidth, scaledHeight)
                    val canvas = Canvas(bitmap)
                    pictures.forEach { pictureData ->
                        canvas.save()
                        val translate = (pictureData.offset - origin) * scale
                        canvas.translate(translate.x, translate.y)
                        canvas.drawPicture(pictureData.picture)
                        canvas.restore()
                    }

                    this.snapshotKey = BitmapEncoder.encode(bitmap)
                    // Clears the bitmap to transparent after encoding, so it goes back to the pool
                    // blank.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                }
            }
        } catch (e: Throwable) {
            // On failure, returns the current key, which stays null unless it was set before the
            // error.
            logger.logError(e, ErrorMessages.snapshotFailed)
            return this.snapshotKey
        }
        // Only the pre-API-29 path sets bitmap, so only that path recycles.
        bitmap?.let { recyclableBitmap ->
            privacyResolver.lazyBitmapPool.value.recycle(recyclableBitmap)
        }

        return this.snapshotKey
    }

    companion object {
        /**
         * Draws a DrawModifierNode into the given scope, logging a warning
         * instead of throwing if drawing fails.
         *
         * @param drawScope The DrawScope to draw into
         * @param node The DrawModifierNode to invoke
         * @param logger Logger for draw failures
         */
        fun drawSafely(drawScope: DrawScopeWrapper, node: DrawModifierNode, logger: AdvancedLogger) {
            try {
                // with(node) brings the node's draw extension into scope so it runs against
                // drawScope.
                with(node) { drawScope.draw() }
            } catch (e: Exception) {
                logger.warn(
                    SnapshotException(e)
                )
            }
        }
    }

}
