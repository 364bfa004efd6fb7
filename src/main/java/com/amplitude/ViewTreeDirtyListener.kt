package com.amplitude

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.children
import java.lang.ref.WeakReference

/**
 * Collects the hash codes of dirty views before each draw pass.
 */
internal class ViewTreeDirtyListener(rootView: View) : ViewTreeObserver.OnPreDrawListener {

    private val rootViewRef: WeakReference<View> = WeakReference(rootView)

    /**
     * Cleared on every pre-draw, so it only ever holds ids from the latest pass.
     */
    private val dirtyViewIds: MutableSet<Int> = mutableSetOf()

    /**
     * Recursive, so recursion depth follows the depth of the view tree.
     */
    private fun collectDirtyViews(view: View) {

        if (view.isDirty()) {
            // Hash codes can collide, so two views may share one entry.
            dirtyViewIds.add(view.hashCode())
        }

        if (view is ViewGroup) {
            for (child in view.children) {
                collectDirtyViews(child)
            }
        }
    }

    override fun onPreDraw(): Boolean {

        // Reset for this frame
        dirtyViewIds.clear()

        // Does nothing once the root has been garbage collected.
        rootViewRef.get()?.let { root ->
            collectDirtyViews(root)
        }

        // Let the frame continue
        return true
    }
}
