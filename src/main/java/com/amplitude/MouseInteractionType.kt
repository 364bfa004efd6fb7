package com.amplitude

/**
 * Kinds of mouse interaction, numbered as in rrweb's event format.
 */
enum class MouseInteractionType(val value: Int) {
    MouseUp(0),
    MouseDown(1),
    Click(2),
    /**
     * The gap at 3 to 6 stays: values are rrweb's, not consecutive.
     */
    TouchStart(7),
    TouchMoveDeparted(8),
    TouchEnd(9),
    TouchCancel(10),
}
