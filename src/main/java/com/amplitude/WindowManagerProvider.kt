package com.amplitude

import android.content.Context
import android.view.WindowManager
import com.amplitude.android.sessionreplay.SessionReplay

/**
 * Looks up the window manager of the replay's context, which gives the screen size.
 */
internal class WindowManagerProvider(
    private val sr: SessionReplay,
) : () -> WindowManager {
    /**
     * Looked up on every call rather than cached, so it follows the replay's context.
     */
    override fun invoke(): WindowManager = sr.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
}
