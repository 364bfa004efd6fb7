package com.amplitude

import android.view.View

/**
 * Makes the node that stands for a blocked view: its box only, with no children, text or image,
 * shown in the replay as a placeholder.
 */
internal class ReplayComponent {
    /**
     * Size comes from the view. Position is the caller's, relative to the parent, or to the screen
     * for a root.
     */
    fun placeholder(
        view: View,
        nodeId: Int,
        x: Int,
        y: Int,
    ): SemanticsNode =
        SemanticsNode(
            nodeId = nodeId,
            viewClassName = view.javaClass.name,
            // Marks the placeholder: MobileNodeConverter gives it the "image not supported" styles.
            isVisible = true,
            x = x,
            y = y,
            width = view.width,
            height = view.height,
            mask = SessionRecorder.BLOCK,
        )
}
