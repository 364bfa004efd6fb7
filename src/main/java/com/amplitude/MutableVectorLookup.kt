/*
 * Pairs a layout node's known children with its internal child vector, which is fetched by
 * reflection only when invoked and is held only weakly.
 */
package com.amplitude

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.layout.LayoutInfo
import java.lang.ref.WeakReference

internal class MutableVectorLookup(
    private val children: List<LayoutInfo>,
    private val layoutInfo: LayoutInfo
) : () -> LayoutNodeChildren {
    override fun invoke(): LayoutNodeChildren =
        LayoutNodeChildren(
            children,
            WeakReference(
                runCatching {
                    // A reflection failure or a non-vector result becomes a weak reference to null
                    // instead of an exception.
                    ComposeReflection.childrenVectorMethod.value?.invoke(layoutInfo) as? MutableVector<*>
                }.getOrNull()
            )
        )
}
