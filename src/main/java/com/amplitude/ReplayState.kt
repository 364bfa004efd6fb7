package com.amplitude

import android.graphics.Point
import android.view.View
import curtains.touchEventInterceptors
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the replay holds between captures: the attached decor views with their listeners, and the
 * last processed tree that the next capture is diffed against.
 */
internal class ReplayState {
    /**
     * Copy-on-write, so detaching every view while iterating this list is safe.
     */
    val attachedViews: MutableList<View> = CopyOnWriteArrayList()
    /**
     * A concurrent map, so it may be read and changed from several threads.
     */
    val viewStates: MutableMap<View, StateData> = ConcurrentHashMap()
    var lastRootNode: SemanticsNode? = null
    var isFullSnapshotSent = false
    var lastScreenSize: Point? = null

    /**
     * Whether the current session's recording is under way, that is its full snapshot has been
     * sent. SessionReplayStopper clears it when the session changes, so the next capture starts the
     * new session with a full snapshot.
     */
    var isRecording: Boolean
        get() = isFullSnapshotSent
        set(value) {
            isFullSnapshotSent = value
        }

    /**
     * Forgets the last tree, so the next capture is sent as a full snapshot.
     */
    fun reset() {
        // The three fields are cleared together under one lock.
        synchronized(this) {
            lastRootNode = null
            isFullSnapshotSent = false
            lastScreenSize = null
        }
    }

    /**
     * Removes the view and the listeners that attachToView registered for it.
     */
    fun detachView(decorView: View) {
        attachedViews.remove(decorView)
        // A view without state data has no listeners to remove, but it is still dropped from the
        // list.
        val data = viewStates.remove(decorView) ?: return
        decorView.viewTreeObserver.removeOnPreDrawListener(data.preDrawListener)
        decorView.viewTreeObserver.removeOnGlobalLayoutListener(data.globalLayoutListener)
        // Each listener attachToView registered must be removed here, or it outlives the detach.
        data.window.touchEventInterceptors.remove(data.touchEventListener)
    }
}
