package com.amplitude

import android.view.ViewTreeObserver
import android.view.Window
import curtains.OnTouchEventListener

/**
 * The listeners registered for one attached decor view, kept so they can be removed again.
 */
internal class StateData(
    val preDrawListener: ViewTreeObserver.OnPreDrawListener,
    val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener,
    val touchEventListener: OnTouchEventListener,
    val window: Window,
)
