package com.amplitude

/**
 * Wraps a rendered style (base64 image data) with its SHA-256 hash, so equal images share a hash.
 */
object ImageEncoder {
    fun encode(renderedStyle: String): EncodedImage {
        val digest = Sha256DigestProvider().digest(renderedStyle.toByteArray())
        // Only the first 8 digest bytes are kept, giving 16 hex characters.
        val hash = digest.take(8).joinToString("") { "%02x".format(it) }
        return EncodedImage(renderedStyle, hash)
    }
}
