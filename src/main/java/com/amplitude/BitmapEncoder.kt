package com.amplitude

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Encodes a bitmap as base64 WebP, the form the image styles declare.
 */
object BitmapEncoder {
    @Suppress("DEPRECATION")
    fun encode(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // Hardware bitmaps give no CPU access to their pixels, so they are copied to ARGB_8888
        // before compressing.
        val source = if (bitmap.config == Bitmap.Config.HARDWARE) bitmap.copy(Bitmap.Config.ARGB_8888, false) else bitmap
        // Lossy WebP at quality 80. The WEBP constant is deprecated, hence the @Suppress.
        source.compress(Bitmap.CompressFormat.WEBP, 80, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
