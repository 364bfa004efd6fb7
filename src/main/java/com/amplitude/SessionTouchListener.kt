package com.amplitude

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.amplitude.android.sessionreplay.SessionReplay
import curtains.OnTouchEventListener

/**
 * Records the touches of a window as mouse-interaction events: where on the screen, and the node
 * of the deepest visible view under the finger.
 */
internal class SessionTouchListener(
    private val sr: SessionReplay,
) : OnTouchEventListener {
    /**
     * ACTION_POINTER_DOWN, ACTION_POINTER_UP and every other action record nothing, so only the
     * first finger's down and up are kept.
     */
    override fun onTouchEvent(motionEvent: MotionEvent) {
        val type =
            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> MouseInteractionType.TouchStart
                MotionEvent.ACTION_MOVE -> MouseInteractionType.TouchMoveDeparted
                MotionEvent.ACTION_UP -> MouseInteractionType.TouchEnd
                MotionEvent.ACTION_CANCEL -> MouseInteractionType.TouchCancel
                else -> return
            }
        // Raw coordinates are screen-based, the same frame as getLocationOnScreen in
        // findTouchedView.
        val x = motionEvent.rawX
        val y = motionEvent.rawY
        // Windows attached later lie on top, so they are searched first.
        val touched = sr.replayState.attachedViews.reversed().firstNotNullOfOrNull { findTouchedView(it, x, y) }
        // With no window under the point, the root node id is used. The shared snapshot sequence
        // orders touches among captures.
        val event =
            MouseInteractionSnapshot(
                mouseInteractionData =
                    MouseInteractionData(
                        type = type.value,
                        id = touched?.let { sr.privacyResolver.idForNode(it, null) } ?: MobileNodeTree.rootId(),
                        x = x,
                        y = y,
                    ),
                timestamp = System.currentTimeMillis(),
                sequenceId = sr.snapshotSequence.incrementAndGet(),
            )
        sr.storeEventsForSessionInBackgroundQueue(listOf(event))
    }

    /**
     * The deepest visible view at the screen point (x, y) in [view]'s tree, the topmost child
     * first; null when the point is outside [view].
     */
    private fun findTouchedView(
        view: View,
        x: Float,
        y: Float,
    ): View? {
        if (!view.isVisible) return null
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        // Right and bottom edges are exclusive: a view at x 0 with width 100 holds x from 0 up to,
        // not including, 100.
        if (x < location[0] || y < location[1] || x >= location[0] + view.width || y >= location[1] + view.height) {
            return null
        }
        val children = (view as? ViewGroup)?.children?.toList().orEmpty()
        // Later children draw on top, so they are tried first. With no child hit, the view itself
        // is the answer.
        return children.asReversed().firstNotNullOfOrNull { findTouchedView(it, x, y) } ?: view
    }
}
