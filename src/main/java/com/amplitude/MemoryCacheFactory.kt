/*
 * Builds a BitmapPool whose size is one fifth of the runtime's maximum heap.
 */
package com.amplitude

internal object MemoryCacheFactory : () -> BitmapPool {

    override fun invoke(): BitmapPool {
        val maxMemory = Runtime.getRuntime().maxMemory()
        val cacheSize = (maxMemory / 5).toInt()
        return BitmapPool(cacheSize)
    }

}
