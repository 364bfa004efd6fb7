/*
 * Provides two View helpers: a case-insensitive string tag match and a visibility test stricter
 * than the visibility flag.
 */
package com.amplitude

import android.view.View
import android.view.ViewStub

/**
 * A null or non-String tag yields false instead of throwing.
 */
public fun View.hasTag(tag: String): Boolean = (this.tag as? String)?.equals(
    tag,
    ignoreCase = true
) ?: false

public val View.isVisible: Boolean
    get() {
        // Alpha below 0.001 counts as invisible.
        return isAttachedToWindow &&
            visibility == View.VISIBLE &&
            width > 0 &&
            height > 0 &&
            alpha >= 0.001 &&
            this !is ViewStub
    }
