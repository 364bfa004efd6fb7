/*
 * Replay event of the Meta type whose data holds the page href, width and height.
 */
package com.amplitude

class MetaEvent(
    width: Int,
    height: Int,
    timestamp: Long,
    href: String,
    sequenceId: Long,
) : ReplayEvent(
    EventType.Meta.value,
    timestamp,
    mapOf("href" to href, "width" to width, "height" to height),
    sequenceId,
)
