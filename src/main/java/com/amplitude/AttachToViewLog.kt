/*
 * Builds a lazily evaluated log message naming a view and whether its visibility is VISIBLE.
 */
package com.amplitude

import android.view.View

class AttachToViewLog(private val view: View) : () -> String {
    override fun invoke(): String {
        return "[attachToView] view=$view. Visible: ${view.visibility == View.VISIBLE}"
    }
}
