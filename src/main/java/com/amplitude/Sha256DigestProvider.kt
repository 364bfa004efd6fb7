/*
 * Supplies a new SHA-256 MessageDigest on each call, so callers never share digest state.
 */
package com.amplitude

import java.security.MessageDigest

object Sha256DigestProvider : () -> MessageDigest {
    override fun invoke(): MessageDigest {
        return MessageDigest.getInstance("SHA-256")
    }
}
