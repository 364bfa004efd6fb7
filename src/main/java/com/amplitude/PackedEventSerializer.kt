/*
 * Serializes each replay event to a string by passing it to the packer's pack.
 */
package com.amplitude

class PackedEventSerializer(
    private val packer: EventPacker,
) : (ReplayEvent) -> String {
    override fun invoke(event: ReplayEvent): String = packer.pack(event)
}
