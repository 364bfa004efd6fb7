package com.amplitude

/**
 * Base64 image data and a hash of it, used as the image's class name.
 */
class EncodedImage(
    val base64: String,
    val hash: String,
)
