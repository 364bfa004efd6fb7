package com.amplitude

/**
 * An image met while building the node tree, under the class name [id] that its nodes carry.
 */
class ImageContent(
    val encodedImage: EncodedImage,
    val id: String,
)
