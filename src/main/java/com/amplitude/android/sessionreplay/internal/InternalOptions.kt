package com.amplitude.android.sessionreplay.internal

/**
 * @property pack serialize events with rrweb's pack instead of plain JSON
 * @property transform send the converted DOM-like tree instead of the raw captured nodes
 * @property logPayloads log each snapshot event at debug level
 */
data class InternalOptions(
    val pack: Boolean = false,
    val transform: Boolean = true,
    val logPayloads: Boolean = false,
)
