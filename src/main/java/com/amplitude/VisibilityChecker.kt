package com.amplitude

import android.view.View

/**
 * Tells whether a view is shown on screen now, by the rules of [View.isVisible].
 */
internal class VisibilityChecker {
    /**
     * Read at call time, so the answer can change after the next layout.
     */
    fun isVisible(view: View): Boolean = view.isVisible
}
