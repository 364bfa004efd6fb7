package com.amplitude

/**
 * Warning logged when a draw modifier node throws while it is recorded; the capture goes on.
 */
internal class SnapshotException(private val e: Throwable) : () -> String {
    /**
     * Prints the throwable's toString, which shows its class and message but no stack trace.
     */
    override fun invoke(): String = "Failed to draw modifier node: $e"
}
