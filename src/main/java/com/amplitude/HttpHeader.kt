package com.amplitude

/**
 * A named value of an upload request.
 */
data class HttpHeader(
    val name: String,
    val value: String,
)
