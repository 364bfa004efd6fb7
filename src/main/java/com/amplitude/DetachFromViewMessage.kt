/*
 * Builds the detach log text for a view only when invoked.
 */
package com.amplitude

import android.view.View

public class DetachFromViewMessage(public val view: View) : () -> String {
    override fun invoke(): String {
        return "[detachFromView] view=$view"
    }
}
