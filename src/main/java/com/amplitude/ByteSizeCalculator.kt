package com.amplitude

/**
 * Size of a stored item as it lands on disk (UTF-8), which is what file rotation measures.
 */
internal object ByteSizeCalculator {
    /**
     * Non-ASCII characters count more than once; "é" is 2 bytes.
     */
    fun calculate(text: String): Long = text.toByteArray(Charsets.UTF_8).size.toLong()
}
