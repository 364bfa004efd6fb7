package com.amplitude

import android.view.View
import android.view.Window
import com.amplitude.android.sessionreplay.SessionReplay

/**
 * Attaches the replay to a window once the window has made its decor view.
 */
internal class WindowDecorReadyCallback(
    private val sr: SessionReplay,
    private val window: Window,
) : (View) -> Unit {
    /**
     * The window goes along with its decor view; StateData keeps both so that the listeners can be
     * removed.
     */
    override fun invoke(decorView: View) {
        sr.attachToView(decorView, window)
    }
}
