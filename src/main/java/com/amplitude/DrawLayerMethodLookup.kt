/*
 * Looks up a drawLayer method taking a Compose Canvas on the cached layer class, or returns null
 * when that class is absent.
 */
package com.amplitude

import androidx.compose.ui.graphics.Canvas
import java.lang.reflect.Method

object DrawLayerMethodLookup : () -> Method? {
    override fun invoke(): Method? {
        val layerClass = ReflectionCache.layerClass.value
        return if (layerClass != null) {
            findMethod(layerClass, "drawLayer", Canvas::class.java)
        } else null
    }
}
