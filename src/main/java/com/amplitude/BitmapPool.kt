package com.amplitude

import android.graphics.Bitmap

/**
 * Keeps drawn-and-encoded bitmaps for reuse, so captures don't allocate a bitmap per image. At
 * most [maxBytes] of bitmaps are kept; one given back beyond that is recycled.
 */
internal class BitmapPool(private val maxBytes: Int) {
    /**
     * Free bitmaps grouped by size; each group is reused last in, first out.
     */
    private val free = LinkedHashMap<Long, ArrayDeque<Bitmap>>()
    private var pooledBytes = 0L

    /**
     * Hands out a blank ARGB_8888 bitmap of the given size, reused when one is free.
     */
    @Synchronized
    fun obtain(
        width: Int,
        height: Int,
    ): Bitmap {
        // Returned as is; it is blank only because recycle requires callers to clear it first.
        val bitmap = free[key(width, height)]?.removeLastOrNull()
        if (bitmap != null) {
            // pooledBytes counts only bitmaps that are free, not ones handed out.
            pooledBytes -= bitmap.allocationByteCount
            return bitmap
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Takes back a bitmap from [obtain]; the caller must have cleared it.
     */
    @Synchronized
    fun recycle(bitmap: Bitmap) {
        // Once returned, a bitmap that doesn't fit is recycled and must not be used again. For
        // example, a 1000×1000 bitmap takes 4,000,000 bytes.
        if (pooledBytes + bitmap.allocationByteCount > maxBytes) {
            bitmap.recycle()
            return
        }
        pooledBytes += bitmap.allocationByteCount
        free.getOrPut(key(bitmap.width, bitmap.height)) { ArrayDeque() }.addLast(bitmap)
    }

    private fun key(
        width: Int,
        height: Int,
    ): Long = (width.toLong() shl 32) or height.toLong()
}
