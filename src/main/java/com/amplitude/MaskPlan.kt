package com.amplitude

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView

/**
 * What to show of one view, decided from the view when the plan is made: [mode] tells how its
 * content is captured, [maskRole] whether it is masked. As the node's [SnapshotProvider] it gives
 * the content's image, encoded once per plan.
 */
class MaskPlan internal constructor(
    view: View,
    private val sessionReplayLogger: AdvancedLogger,
    private val bitmapPool: BitmapPool,
    val maskRole: Boolean,
    val createdAt: Long,
) : SnapshotProvider {
    /**
     * Order matters: a masked view is SimpleFill even when it is a WebView, SurfaceView or image.
     */
    val mode: MaskMode =
        when {
            maskRole -> MaskMode.SimpleFill
            WebViewDetector.isWebView(view) -> MaskMode.WebContent
            view is SurfaceView -> MaskMode.Occlusion
            // An ImageView without a drawable falls through to the background check.
            view is ImageView && view.drawable != null -> MaskMode.Geometry
            // A plain colour background is shown by the node's colour, so it needs no image.
            view.background.let { it != null && it !is ColorDrawable } -> MaskMode.Geometry
            else -> MaskMode.Metadata
        }

    /**
     * How long an Occlusion plan is reused while its view is shown, which gives the copy time to
     * arrive.
     */
    val timeout: Long = SURFACE_COPY_TIMEOUT_MS

    /**
     * At least 1 px each way, so the pool is never asked for an empty bitmap; e.g. 2 px * 0.4 =
     * 0.8 truncates to 0, raised to 1.
     */
    private val scaledWidth = (view.width * SCALE).toInt().coerceAtLeast(1)
    private val scaledHeight = (view.height * SCALE).toInt().coerceAtLeast(1)

    @Volatile
    private var snapshotKey: String? = null

    /**
     * Geometry: the view's drawing, recorded now on the main thread and rendered later.
     */
    private var picture: Picture? = null

    /**
     * Occlusion: the copied surface, once PixelCopy has delivered it.
     */
    @Volatile
    private var copied: Bitmap? = null

    init {
        when (mode) {
            MaskMode.Geometry ->
                picture =
                    Picture().also {
                        val canvas = it.beginRecording(view.width, view.height)
                        // An ImageView is a leaf, drawn whole; other views only by their
                        // background, since their children and text are nodes of their own.
                        if (view is ImageView) view.draw(canvas) else view.background.draw(canvas)
                        it.endRecording()
                    }
            MaskMode.Occlusion -> copySurface(view as SurfaceView)
            else -> Unit
        }
    }

    private fun copySurface(surfaceView: SurfaceView) {
        // A surface that isn't ready yet has nothing to copy; a later plan tries again.
        if (!surfaceView.holder.surface.isValid) return
        val bitmap = bitmapPool.obtain(scaledWidth, scaledHeight)
        PixelCopy.request(
            surfaceView,
            bitmap,
            { result ->
                if (result == PixelCopy.SUCCESS) {
                    // Delivered on the main looper; the volatile field lets another thread that
                    // reads copied see it.
                    copied = bitmap
                } else {
                    sessionReplayLogger.logError(SurfaceCopyErrorMessage(result))
                    bitmapPool.recycle(bitmap.apply { eraseColor(Color.TRANSPARENT) })
                }
            },
            Handler(Looper.getMainLooper()),
        )
    }

    override fun captureSnapshotKey(
        privacyResolver: ViewPrivacyResolver,
        logger: AdvancedLogger,
    ): String? {
        // Once set, the key is returned on every later call without encoding again.
        if (snapshotKey != null) return snapshotKey
        try {
            when (mode) {
                MaskMode.SimpleFill ->
                    // One pixel of the mask colour, stretched over the node's box.
                    encode(bitmapPool.obtain(1, 1).apply { eraseColor(MASK_COLOR) })
                MaskMode.Geometry ->
                    picture?.let { recorded ->
                        val bitmap = bitmapPool.obtain(scaledWidth, scaledHeight)
                        Canvas(bitmap).apply {
                            scale(SCALE, SCALE)
                            drawPicture(recorded)
                        }
                        // Dropped once rendered, so the recording isn't kept or rendered twice.
                        picture = null
                        encode(bitmap)
                    }
                MaskMode.Occlusion ->
                    copied?.let { bitmap ->
                        copied = null
                        encode(bitmap)
                    }
                // These modes have no image; the key stays null.
                MaskMode.Metadata, MaskMode.WebContent -> Unit
            }
        } catch (e: Throwable) {
            // Errors are logged, not thrown; the caller gets whatever key was set.
            logger.logError(e, SnapshotErrorMessage(e))
        }
        return snapshotKey
    }

    /**
     * Encodes the bitmap as this plan's key and gives it back to the pool, cleared.
     */
    private fun encode(bitmap: Bitmap) {
        try {
            snapshotKey = BitmapEncoder.encode(bitmap)
        } finally {
            // Runs even when encoding throws, so the bitmap always goes back to the pool.
            bitmap.eraseColor(Color.TRANSPARENT)
            bitmapPool.recycle(bitmap)
        }
    }

    private companion object {
        /** Images are kept at 40% of the view's size, e.g. 500x300 px as 200x120. */
        const val SCALE = 0.4f
        const val SURFACE_COPY_TIMEOUT_MS = 1_000L
        val MASK_COLOR = Color.rgb(0x9E, 0xA2, 0xA8)
    }
}
